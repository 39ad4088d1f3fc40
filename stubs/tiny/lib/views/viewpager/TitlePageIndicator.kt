// Stand-in for the tiny.lib helper library: draws the pager's page titles, the current one centred and
// underlined, and passes page changes on.
package tiny.lib.views.viewpager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class TitlePageIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs), ViewPager.OnPageChangeListener {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 16 * resources.displayMetrics.scaledDensity }
    private var pager: ViewPager? = null
    private var listener: ViewPager.OnPageChangeListener? = null

    fun setViewPager(view: ViewPager) {
        pager = view
        view.addOnPageChangeListener(this)
        invalidate()
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) { this.listener = listener }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), (paint.textSize * 2).toInt())

    override fun onDraw(canvas: Canvas) {
        val pager = pager ?: return
        val adapter = pager.adapter ?: return
        val widths = (0 until adapter.count).map { paint.measureText(adapter.getPageTitle(it).toString()) + paint.textSize }
        var x = width / 3f - widths.take(pager.currentItem).sum()
        for (i in widths.indices) {
            paint.isUnderlineText = i == pager.currentItem
            canvas.drawText(adapter.getPageTitle(i).toString(), x, paint.textSize * 1.3f, paint)
            x += widths[i]
        }
    }

    override fun onPageSelected(position: Int) {
        invalidate()
        listener?.onPageSelected(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageScrollStateChanged(state: Int) { listener?.onPageScrollStateChanged(state) }
}
