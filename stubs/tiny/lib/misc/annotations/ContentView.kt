// Stand-in for the tiny.lib helper library: names an activity's layout as "R.layout.name".
package tiny.lib.misc.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ContentView(val value: String)
