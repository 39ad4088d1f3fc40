// Stand-in for the tiny.lib helper library, which can't be had: the intent and logging helpers the app calls.
package tiny.lib.kotlin.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import tiny.lib.kotlin.android.ext.Tiny
import tiny.lib.log.Logger
import tiny.lib.misc.utils.IntentUtils

fun Class<*>.toIntent(action: String? = null): Intent = IntentUtils.getIntent(this).setAction(action)

fun Intent.asServicePendingIntent(): PendingIntent = PendingIntent.getService(Tiny.context, 0, this, 0)

fun Intent.asActivityPendingIntent(requestCode: Int = 0, context: Context = Tiny.context): PendingIntent =
        PendingIntent.getActivity(context, requestCode, this, 0)

fun Any.logDebug(message: String, t: Throwable?) = Logger.log(Log.DEBUG, javaClass.simpleName, message, t)

fun Any.logWarn(message: String, t: Throwable?) = Logger.log(Log.WARN, javaClass.simpleName, message, t)

fun Any.logError(message: String, t: Throwable?) = Logger.log(Log.ERROR, javaClass.simpleName, message, t)
