/*
 * Base for screens: reads @ContentView from the runtime subclass, turns its value into a layout id
 * through Tiny.resId, and drops every Events subscription on destroy, so subclasses need not
 * unsubscribe.
 */
package fennevio.apps.undelete.ui.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import tiny.lib.kotlin.android.ext.Tiny
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.utils.Events

/** Sets the content view that @ContentView names. */
open class BaseActivity : AppCompatActivity(), Events.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        javaClass.getAnnotation(ContentView::class.java)?.let { setContentView(Tiny.resId(it.value)) }
    }

    override fun onDestroy() {
        Events.unsubscribe(this)
        super.onDestroy()
    }

    override fun onEvent(event: String, args: Array<Any>?) {
    }
}
