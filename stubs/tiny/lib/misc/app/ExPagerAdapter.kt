// Stand-in for the tiny.lib helper library: a pager adapter of fragment pages with titles.
package tiny.lib.misc.app

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

class ExPagerAdapter(private val activity: AppCompatActivity, pager: ViewPager, listener: ViewPager.OnPageChangeListener?)
    : FragmentPagerAdapter(activity.supportFragmentManager) {

    private class Page(val cls: Class<out Fragment>, val args: Bundle, val title: CharSequence)

    private val pages = mutableListOf<Page>()

    init {
        listener?.let { pager.addOnPageChangeListener(it) }
    }

    fun addPage(cls: Class<out Fragment>, args: Bundle, title: CharSequence) {
        pages.add(Page(cls, args, title))
        notifyDataSetChanged()
    }

    override fun getCount() = pages.size

    override fun getItem(position: Int): Fragment = Fragment.instantiate(activity, pages[position].cls.name, pages[position].args)

    override fun getPageTitle(position: Int) = pages[position].title
}
