/*
 * Acts as a CharSequence by delegating to a rebuilt spannable, so setCount swaps the whole text.
 */
package fennevio.apps.undelete.ui.base

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/** A tab's title, "title (count)", with the count in [color]. */
class TabTitle(context: Context, private val title: String, private val color: Int) : CharSequence {
    private var text: CharSequence = title

    init {
        setCount(0)
    }

    fun setCount(count: Int) {
        val s = SpannableString("$title ($count)")
        // Colours the digits only: Images with count 12 gives Images (12) and a span from 8 to 10.
        s.setSpan(ForegroundColorSpan(color), title.length + 2, s.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text = s
    }

    override val length get() = text.length

    override fun get(index: Int) = text[index]

    override fun subSequence(startIndex: Int, endIndex: Int) = text.subSequence(startIndex, endIndex)

    override fun toString() = text.toString()
}
