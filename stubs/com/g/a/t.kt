// Stand-in for an obfuscated outside library that ScanActivity.onCreate calls: a plain class.
package com.g.a

class t
