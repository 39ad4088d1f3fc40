/*
 * Posts the action of each started intent, such as ACTION_PAUSE or ACTION_RESUME, as an event of
 * that name, then stops; an intent without an action posts nothing.
 */
package fennevio.apps.undelete.util

import android.app.Service
import android.content.Intent
import android.os.IBinder
import tiny.lib.misc.utils.Events

/** Hands the notification's pause and resume on to the scan screen as events. */
class UndeleteService : Service() {

    companion object {
        const val ACTION_RESUME = "fennevio.apps.undelete.action.RESUME"
        const val ACTION_PAUSE = "fennevio.apps.undelete.action.PAUSE"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.action?.let { Events.send(it) }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
