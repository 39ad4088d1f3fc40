// Stand-in for an obfuscated outside library that ScanActivity.onCreate calls: keeps the instance it is given.
package com.g.a

object w {
    var instance: t? = null

    fun a(value: t) { instance = value }
}
