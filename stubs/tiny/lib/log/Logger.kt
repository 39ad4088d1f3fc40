// Stand-in for the tiny.lib helper library's logger: logs to logcat, keeps the lines and offers them as a report.
package tiny.lib.log

import android.app.Activity
import android.content.Intent
import android.util.Log

object Logger {
    var debugEnabled = true
    private val lines = mutableListOf<String>()

    fun log(priority: Int, tag: String, message: String, t: Throwable?) {
        val text = if (t != null) "$message\n${Log.getStackTraceString(t)}" else message
        Log.println(priority, tag, text)
        synchronized(lines) { lines.add("$tag: $text") }
    }

    fun e(tag: String, t: Throwable) = log(Log.ERROR, tag, t.toString(), t)

    fun sendReport(activity: Activity, subject: String) {
        val text = synchronized(lines) { lines.joinToString("\n") }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, subject))
    }
}
