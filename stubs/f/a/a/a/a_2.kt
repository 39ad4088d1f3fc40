// Stand-in for an obfuscated outside library that ScanActivity.onCreate calls: a type token.
package f.a.a.a

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class a_2<T> {
    fun a(): Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
