package fennevio.apps.undelete

import android.support.v4.app.ListFragment
import android.support.v4.view.ViewPager
import android.widget.TextView
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.ScanActivity
import java.io.File
import java.util.concurrent.ExecutorService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the scan screen as the launcher would, and prints what it shows once the scan ends:
 * mvn -q test -Dtest=ScanStart -Dvolume=PATH [-Ddeep=true] [-Dtypes=JPG,PDF] [-Dshred=true] [-Dgeneric=true]
 */
@RunWith(RobolectricTestRunner::class)
class ScanStart {

    companion object {
        fun start(path: String, deep: Boolean = false, types: List<FileType>? = null, shred: Boolean = false, generic: Boolean = false) =
                Robolectric.buildActivity(ScanActivity::class.java,
                        ScanActivity.createIntent(StorageVolume(path, File(path).name), deep, shred, generic, types)).setup()

        /** Runs the main looper until the scan's worker, retries included, has nothing left to do. */
        fun awaitScan(activity: ScanActivity) {
            val scheduler = ScanActivity::class.java.getDeclaredField("scheduler").apply { isAccessible = true }.get(activity) as ExecutorService
            repeat(10) {
                scheduler.submit {}.get()
                ShadowLooper.idleMainLooper()
            }
        }

        /** Each page's title and rows, after showing every page. */
        fun pages(activity: ScanActivity): List<Pair<String, List<String>>> {
            val pager = activity.findViewById<ViewPager>(R.id.pager)
            val adapter = pager.adapter!!
            return (0 until adapter.count).map { i ->
                pager.currentItem = i
                ShadowLooper.idleMainLooper()
                val list = (adapter.instantiateItem(pager, i) as ListFragment).listView
                adapter.getPageTitle(i).toString() to (0 until list.adapter.count).map { j ->
                    val row = list.adapter.getView(j, null, list)
                    row.findViewById<TextView>(android.R.id.text1).text.toString() + " " + row.findViewById<TextView>(android.R.id.text2).text
                }
            }
        }
    }

    @Test
    fun start() {
        val activity = start(System.getProperty("volume"), System.getProperty("deep") == "true",
                System.getProperty("types")?.split(",")?.map { FileType.valueOf(it) },
                System.getProperty("shred") == "true", System.getProperty("generic") == "true").get()
        awaitScan(activity)
        println("${activity.supportActionBar?.title} - ${activity.supportActionBar?.subtitle}")
        for ((title, rows) in pages(activity)) {
            println(title)
            rows.forEach { println("    $it") }
        }
    }
}
