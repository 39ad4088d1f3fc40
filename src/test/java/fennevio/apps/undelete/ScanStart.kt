/*
 * Starts ScanActivity under Robolectric with the same intent that createIntent builds, for
 * ScanActivityTest and for a run by hand. The shared helpers run in order. start builds and sets
 * up the activity, awaitScan drains its worker and the main looper, and pages reads every tab. The
 * start test reads its settings from system properties and prints the action bar title and
 * subtitle, then each page title with its rows indented beneath it.
 */
package fennevio.apps.undelete

import android.support.v4.app.ListFragment
import android.support.v4.view.ViewPager
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.ScanActivity
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the scan screen as the launcher would and prints what it shows once the scan ends:
 * mvn -q test -Dtest=ScanStart -Dvolume=PATH [-Ddeep=true] [-Dtypes=JPG,PDF] [-Dshred=true] [-Dgeneric=true]
 */
@RunWith(RobolectricTestRunner::class)
class ScanStart {

    companion object {
        /**
         * setup() takes the activity through create, start, resume and visible, so the scan is
         * already started when this returns.
         */
        fun start(path: String, deep: Boolean = false, types: List<FileType>? = null, shred: Boolean = false, generic: Boolean = false) =
                Robolectric.buildActivity(ScanActivity::class.java,
                        ScanActivity.createIntent(StorageVolume(path, File(path).name), deep, shred, generic, types)).setup()

        /** Runs the main looper until the scan's worker, retries included, has nothing left to do. */
        fun awaitScan(activity: ScanActivity) {
            // Reads the activity's private scheduler by reflection.
            val scheduler = ScanActivity::class.java.getDeclaredField("scheduler").apply { isAccessible = true }.get(activity)
            // Each round waits up to 60 seconds for an empty task to pass through the worker, or
            // throws TimeoutException. It then runs what the worker posted to the main looper,
            // which may queue more work. Ten rounds limit how many such hand-offs are waited out.
            repeat(10) {
                (scheduler as ExecutorService).submit {}.get(60, TimeUnit.SECONDS)
                ShadowLooper.idleMainLooper()
            }
        }

        /** Each page's title and rows, showing each page in turn. */
        fun pages(activity: ScanActivity): List<Pair<String, List<String>>> {
            val pager = activity.findViewById<ViewPager>(R.id.pager)
            // Each page is made current and the looper idled so that its fragment and list exist.
            // The pager is left on the last page.
            return (0 until pager.adapter!!.count).map { i ->
                pager.currentItem = i
                ShadowLooper.idleMainLooper()
                val list = (pager.adapter!!.instantiateItem(pager, i) as ListFragment).listView
                // A row's text is its adapter item's toString.
                pager.adapter!!.getPageTitle(i).toString() to (0 until list.count).map { list.adapter.getItem(it).toString() }
            }
        }
    }

    @Test
    fun start() {
        fun property(name: String): String? = System.getProperty(name)
        // A missing volume property throws at !!. types is a comma-separated list of FileType
        // names, and an unknown name throws in valueOf. Any other value than "true" counts as
        // false.
        val activity = start(property("volume")!!, property("deep") == "true", property("types")?.split(",")?.map { FileType.valueOf(it) },
                property("shred") == "true", property("generic") == "true").get()
        awaitScan(activity)
        println("${activity.supportActionBar?.title} - ${activity.supportActionBar?.subtitle}")
        for ((title, rows) in pages(activity)) println(title + rows.joinToString("") { "\n    $it" })
    }
}
