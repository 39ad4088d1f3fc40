// Stand-in for the tiny.lib helper library's event bus: listeners subscribe to named events.
package tiny.lib.misc.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object Events {
    interface Listener {
        fun onEvent(event: String, args: Array<Any>?)
    }

    private val subscriptions = CopyOnWriteArrayList<Triple<Listener, Boolean, Set<String>>>()

    fun subscribe(listener: Listener, onMainThread: Boolean, vararg events: String) {
        subscriptions.add(Triple(listener, onMainThread, events.toSet()))
    }

    fun unsubscribe(listener: Listener) {
        subscriptions.removeAll { it.first === listener }
    }

    fun send(event: String, vararg args: Any) {
        for ((listener, onMainThread, events) in subscriptions) {
            if (event !in events) continue
            val call = Runnable { listener.onEvent(event, arrayOf(*args)) }
            if (onMainThread) Handler(Looper.getMainLooper()).post(call) else call.run()
        }
    }
}
