// Stand-in for the tiny.lib helper library's event bus: listeners subscribe to named events.
package tiny.lib.misc.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object Events {
    interface Listener {
        fun onEvent(event: String, args: Array<Any>?)
    }

    private class Subscription(val listener: Listener, val onMainThread: Boolean, val events: Set<String>)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    fun subscribe(listener: Listener, onMainThread: Boolean, vararg events: String) {
        subscriptions.add(Subscription(listener, onMainThread, events.toSet()))
    }

    fun unsubscribe(listener: Listener) {
        subscriptions.removeAll { it.listener === listener }
    }

    fun send(event: String, vararg args: Any) {
        for (s in subscriptions.filter { event in it.events }) {
            val call = Runnable { s.listener.onEvent(event, arrayOf(*args)) }
            if (s.onMainThread) Handler(Looper.getMainLooper()).post(call) else call.run()
        }
    }
}
