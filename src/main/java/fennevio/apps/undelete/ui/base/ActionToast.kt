/*
 * Shows a tappable message by adding a TextView straight into the activity's content FrameLayout
 * rather than through a system Toast, and removes that view again after a delay.
 */
package fennevio.apps.undelete.ui.base

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

/** A short message at the foot of the screen that runs an action when tapped, gone after its duration. */
class ActionToast private constructor(private val activity: Activity, private val view: TextView, private val duration: Int) {

    companion object {
        fun make(activity: Activity, textRes: Int, duration: Int, action: () -> Unit): ActionToast {
            val view = TextView(activity)
            view.setText(textRes)
            view.setTextColor(Color.WHITE)
            view.setBackgroundColor(Color.DKGRAY)
            view.setPadding(32, 24, 32, 24)
            view.setOnClickListener { action() }
            return ActionToast(activity, view, duration)
        }
    }

    fun show() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        // -2 is WRAP_CONTENT; a second show() of the same toast would add a view that already has
        // a parent, so show each toast once.
        content.addView(view, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        // Only LENGTH_LONG gets 3500 ms; every other duration value gets 2000 ms.
        view.postDelayed({ content.removeView(view) }, if (duration == Toast.LENGTH_LONG) 3500L else 2000L)
    }
}
