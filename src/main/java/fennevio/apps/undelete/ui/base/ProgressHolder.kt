/*
 * Drives one progress view from the worker doing the job: fields shared across threads are
 * volatile and every widget change is posted to the view's thread. setProgressBounds starts the
 * clock for the estimate, pause and resume keep paused time out of it, and each setTitle records
 * the progress the estimate divides by.
 */
package fennevio.apps.undelete.ui.base

import android.os.SystemClock
import android.text.format.DateUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import fennevio.apps.undelete.R

/** A progress view's title, subtitle and bar; safe to call from a worker thread. */
class ProgressHolder(val view: View) {
    private val title: TextView = view.findViewById(R.id.title)
    private val subtitle: TextView = view.findViewById(R.id.subtitle)
    private val bar: ProgressBar = view.findViewById(R.id.progressBar)
    @Volatile private var max = 0
    @Volatile private var current = -1
    @Volatile private var started = 0L
    @Volatile private var pausedAt = 0L

    /** The milliseconds left, from the unpaused time spent so far and the progress; -1 while unknown. */
    val remaining: Long
        get() {
            // Read once, so a concurrent update cannot turn a value already checked as positive
            // into zero before the division.
            val done = current
            val now = if (pausedAt > 0) pausedAt else SystemClock.elapsedRealtime()
            // Linear estimate: 60000 ms spent for 25 of 100 gives 60000 * 75 / 25 = 180000 ms
            // left.
            return if (done <= 0 || max <= 0) -1L else (now - started) * (max - done) / done
        }

    fun setProgressBounds(max: Int) {
        this.max = max
        started = SystemClock.elapsedRealtime()
        view.post { bar.max = max }
    }

    fun pause() { pausedAt = SystemClock.elapsedRealtime() }

    fun resume() {
        // Shifts the start by the paused span: paused at 10000 and resumed at 15000 moves started
        // 5000 ms later.
        if (pausedAt > 0) started += SystemClock.elapsedRealtime() - pausedAt
        pausedAt = 0L
    }

    /**
     * Keeps the current progress and leaves the subtitle as it was.
     */
    fun setTitle(titleRes: Int) = show(current, view.context.getString(titleRes), null)

    fun setTitle(progress: Int, titleRes: Int, subtitleRes: Int) =
            show(progress, view.context.getString(titleRes), view.context.getString(subtitleRes))

    fun setTitle(progress: Int, titleRes: Int, showRemaining: Boolean) = setTitle(progress, view.context.getString(titleRes), showRemaining)

    /** The subtitle shows the time left when [showRemaining], else the progress of its bounds. */
    fun setTitle(progress: Int, title: String, showRemaining: Boolean) {
        current = progress
        show(progress, title, when {
            !showRemaining -> "$progress / $max"
            remaining < 0 -> view.context.getString(R.string.calculating)
            else -> DateUtils.formatElapsedTime(remaining / 1000)
        })
    }

    private fun show(progress: Int, text: String, subtext: String?) {
        current = progress
        view.post {
            title.text = text
            subtext?.let { subtitle.text = it }
            bar.isIndeterminate = progress < 0
            bar.progress = progress
        }
    }
}
