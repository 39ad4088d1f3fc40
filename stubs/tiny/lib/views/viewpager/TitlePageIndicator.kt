// Stand-in for the tiny.lib helper library's title indicator: draws the pager's page titles, the current one
// centred and underlined, and passes page changes on.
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

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), (paint.textSize * 2).toInt())

    override fun onDraw(canvas: Canvas) {
        val pager = pager ?: return
        val adapter = pager.adapter ?: return
        val titles = (0 until adapter.count).map { adapter.getPageTitle(it).toString() }
        val gap = paint.textSize
        // the current title's centre sits at the middle of the view
        var x = width / 2f - titles.take(pager.currentItem).sumOf { (paint.measureText(it) + gap).toDouble() }.toFloat() -
                paint.measureText(titles.getOrElse(pager.currentItem) { "" }) / 2
        titles.forEachIndexed { i, title ->
            paint.isUnderlineText = i == pager.currentItem
            paint.isFakeBoldText = i == pager.currentItem
            canvas.drawText(title, x, paint.textSize * 1.3f, paint)
            x += paint.measureText(title) + gap
        }
    }

    override fun onPageSelected(position: Int) {
        invalidate()
        listener?.onPageSelected(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        listener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageScrollStateChanged(state: Int) {
        listener?.onPageScrollStateChanged(state)
    }
}
