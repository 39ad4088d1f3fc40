/*
 * Holds progress views at the foot of a screen: it turns visible when a child is added, hides when
 * the last one is removed, and on every layout pads its neighbour's bottom by its own height.
 */
package fennevio.apps.undelete.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/** A vertical layout of progress views, shown only while it holds one; its neighbour's content is kept clear of it. */
class GrowingLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var neighbour: View? = null

    init {
        orientation = VERTICAL
        visibility = GONE
    }

    /**
     * Nothing is padded until a neighbour is set.
     */
    fun setNeighbourView(view: View) { neighbour = view }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        visibility = VISIBLE
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        if (childCount == 0) {
            visibility = GONE
            neighbour?.setPadding(0, 0, 0, 0)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        neighbour?.setPadding(0, 0, 0, height)
    }
}
