// Stand-in for an obfuscated outside library that ScanActivity.onCreate calls: a process-wide container
// that gives each type's single instance.
package f.a.a

import java.lang.reflect.Type

object a_2 {
    private val instances = HashMap<Type, Any>()

    fun a() = this

    @Synchronized
    fun a(type: Type): Any = instances.getOrPut(type) { (type as Class<*>).getDeclaredConstructor().newInstance() }
}
