// Stand-in for the tiny.lib helper library: a pager adapter of fragment pages with titles.
package tiny.lib.misc.app

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

class ExPagerAdapter(private val activity: AppCompatActivity, pager: ViewPager, listener: ViewPager.OnPageChangeListener?)
    : FragmentPagerAdapter(activity.supportFragmentManager) {

    private val pages = mutableListOf<Triple<Class<out Fragment>, Bundle, CharSequence>>()

    init {
        listener?.let { pager.addOnPageChangeListener(it) }
    }

    fun addPage(cls: Class<out Fragment>, args: Bundle, title: CharSequence) {
        pages.add(Triple(cls, args, title))
        notifyDataSetChanged()
    }

    override fun getCount() = pages.size

    override fun getItem(position: Int): Fragment = Fragment.instantiate(activity, pages[position].first.name, pages[position].second)

    override fun getPageTitle(position: Int) = pages[position].third
}
