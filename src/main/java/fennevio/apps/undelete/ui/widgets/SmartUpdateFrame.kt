package fennevio.apps.undelete.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The frame around the scan screen's pager. */
class SmartUpdateFrame(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
