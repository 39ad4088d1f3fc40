/*
 * Drives ScanActivity end to end under Robolectric. It scans a small hand-built volume image, then
 * checks the category pages, restore, shred, pausing through the notification, aborting, the error
 * dialog and the options menu. Two kinds of background work are waited for: the activity's scan
 * worker through ScanStart.awaitScan, and the Tiny.tasks() executor through awaitTasks. The main
 * looper is idled before each assertion because results come back through it. Dialogs are read
 * back as the latest one shown, so the order of the steps matters.
 */
package fennevio.apps.undelete

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.widget.*
import fennevio.apps.undelete.ScanStart.Companion.awaitScan
import fennevio.apps.undelete.ScanStart.Companion.pages
import fennevio.apps.undelete.ScanStart.Companion.start
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.ui.*
import fennevio.apps.undelete.ui.fragments.FileListFragment
import fennevio.apps.undelete.util.*
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import tiny.lib.kotlin.android.ext.Tiny

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    companion object {
        /**
         * 4 + 3000 + 2 = 3006 bytes, which is listed as "3.01 kB". jpgB is 5006 bytes ("5.01 kB")
         * and pdf is 9 + 1000 + 5 = 1014 bytes ("1.01 kB"), so list sizes are decimal kilobytes to
         * two places.
         */
        val jpgA = "\u00FF\u00D8\u00FF\u00E0" + "a".repeat(3000) + "\u00FF\u00D9"
        val jpgB = "\u00FF\u00D8\u00FF\u00E0" + "b".repeat(5000) + "\u00FF\u00D9"
        val pdf = "%PDF-1.4 " + "p".repeat(1000) + "%%EOF"

        /** A volume image of [size] bytes with each text written at its offset. */
        fun image(size: Int, vararg parts: Pair<Int, String>) = File.createTempFile("volume", ".img").apply {
            // ISO_8859_1 turns each char below 256 into exactly one byte, so text lengths equal
            // byte counts and the offsets line up. copyInto throws if a text runs past size. All
            // bytes not written stay zero.
            writeBytes(ByteArray(size).also { bytes -> parts.forEach { (at, text) -> text.toByteArray(Charsets.ISO_8859_1).copyInto(bytes, at) } })
        }

        /**
         * The two bytes at 510 let this image open without a generic scan, as RulesTest shows. The
         * three files sit on 4096-byte boundaries, so a quick scan finds them all.
         */
        fun volume() = image(32768, 510 to "\u0055\u00AA", 8192 to jpgA, 16384 to jpgB, 24576 to pdf)
    }

    /**
     * Returns the activity only after the scan and the work it posted have finished.
     */
    private fun scanned(path: String, shred: Boolean = false) = start(path, shred = shred).get().also { awaitScan(it) }

    /**
     * This is whichever dialog was shown last, so each helper must be called right after the step
     * that opens its dialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Taps OK; its listener runs on the main looper. */
    private fun ok(dialog: AlertDialog = dialog()) {
        // The default argument is looked up at call time, so OK goes to the dialog that opened
        // last.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Long-presses the first of [rows], taps the others and picks [item]. */
    private fun select(activity: ScanActivity, page: Int, item: Int, vararg rows: Int): MenuItem {
        val pager = activity.findViewById<ViewPager>(R.id.pager)
        // Selecting the page and idling lets the pager add that page's fragment. instantiateItem
        // then hands back that same fragment rather than a new one.
        pager.currentItem = page
        ShadowLooper.idleMainLooper()
        val fragment = pager.adapter!!.instantiateItem(pager, page) as FileListFragment
        // The long press opens the action mode with rows[0] selected. Ordinary clicks then add the
        // other rows to the selection.
        fragment.listView.onItemLongClickListener.onItemLongClick(fragment.listView, null, rows[0], 0)
        rows.drop(1).forEach { fragment.listView.performItemClick(null, it, 0) }
        val menuItem = activity.actionMode!!.menu.findItem(item)
        // A hidden item is never triggered. The item is returned so that a caller can check its
        // visibility, as the shred test does.
        if (menuItem.isVisible) fragment.onActionItemClicked(activity.actionMode!!, menuItem)
        return menuItem
    }

    private fun awaitTasks() {
        // Waiting on an empty task returns once every task queued before it has run, because this
        // executor runs one task at a time. The main looper then runs what those tasks posted.
        Tiny.tasks().executor().submit {}.get()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The restore toast is added here as the last child view, so it is looked up here rather than
     * through ShadowToast.
     */
    private fun content(activity: Activity) = activity.findViewById<FrameLayout>(android.R.id.content)

    /** A scan of /dev/zero runs until it is aborted. */
    private fun runningScan(): ActivityController<ScanActivity> {
        // Closing the current session first makes the loop below wait for this scan's own mount
        // rather than a leftover one.
        FileScanner.instance.session().close()
        // /dev/zero has no file system and never ends, so it needs a generic scan and runs until
        // it is aborted. The loop polls every 10 ms until the scan has mounted.
        return start("/dev/zero", generic = true).also { while (FileScanner.instance.mounted == null) Thread.sleep(10) }
    }

    /**
     * Notification 2's first action; savedIntent is the intent its PendingIntent wraps.
     */
    private fun notifiedAction(activity: ScanActivity) = shadowOf(shadowOf(activity.getSystemService(NotificationManager::class.java))
            .getNotification(2).actions[0].actionIntent).savedIntent

    @Test
    fun scanListsFoundFilesByCategory() {
        // All seven category pages are listed, empty ones included. Images holds the two jpgs and
        // Documents holds the pdf.
        val pages = pages(scanned(volume().path))
        assertEquals(listOf("All (3)", "Images (2)", "Video (0)", "Audio (0)", "Archives (0)", "Documents (1)", "Books (0)"),
                pages.map { it.first })
        assertEquals(listOf("8192.jpg  3.01 kB", "16384.jpg  5.01 kB"), pages[1].second)

        // A deep scan limited to PDF.
        val deep = start(volume().path, deep = true, types = listOf(FileType.PDF))
        awaitScan(deep.get())
        // The scan is awaited again after recreate, to check that the new activity instance shows
        // the same result.
        awaitScan(deep.recreate().get())
        // Only the Documents page is shown.
        assertEquals(listOf("Documents (1)" to listOf("24576.pdf  1.01 kB")), pages(deep.get()))
    }

    @Test
    fun restoreCopiesChosenFilesToTheFolder() {
        val activity = scanned(volume().path)
        val out = Files.createTempDirectory("restored").toFile()
        // Page 1 is Images; rows 0 and 1 are the two jpgs.
        select(activity, 1, R.id.menu_item_restore, 0, 1)
        (shadowOf(dialog()).view as EditText).setText(out.path)
        ok()
        awaitTasks()
        // Restored files are named by start offset and extension and match the carved bytes
        // exactly.
        assertEquals(jpgA, File(out, "8192.jpg").readText(Charsets.ISO_8859_1))
        assertEquals(jpgB, File(out, "16384.jpg").readText(Charsets.ISO_8859_1))

        val toast = content(activity).let { it.getChildAt(it.childCount - 1) as TextView }
        assertEquals(activity.getString(R.string.toast_text_restore_success_multiple), toast.text)
        // Clicking the toast starts FSListActivity on the folder. That activity is then built from
        // the started intent.
        toast.performClick()
        val folder = Robolectric.buildActivity(FSListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(out.path, folder.title)
        val names = (content(folder).getChildAt(0) as ListView).adapter
        // Names compare as strings, so "16384.jpg" comes before "8192.jpg".
        assertEquals(listOf("16384.jpg", "8192.jpg"), (0 until names.count).map { names.getItem(it) })

        select(activity, 1, R.id.menu_item_restore, 0)
        (shadowOf(dialog()).view as EditText).setText("")
        ok()
        assertEquals(activity.getString(R.string.toast_empty_folder), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.restoring)
    }

    @Test
    fun shredZeroesOnlyTheChosenFile() {
        val volume = volume()
        val activity = scanned(volume.path, shred = true)
        // Row 0 of the All page is 8192.jpg.
        select(activity, 0, R.id.menu_item_shred, 0)
        ok()
        awaitTasks()
        // Only the chosen file's bytes become zero; the jpg and the pdf after it are unchanged.
        assertEquals("\u0000".repeat(jpgA.length) + jpgB + pdf,
                volume.readText(Charsets.ISO_8859_1).run { substring(8192, 8192 + jpgA.length) + substring(16384, 16384 + jpgB.length) + substring(24576, 24576 + pdf.length) })
        // The shredded file leaves the list.
        assertEquals("All (2)" to listOf("16384.jpg  5.01 kB", "24576.pdf  1.01 kB"), pages(activity)[0])
        // A new scan finds only two files, because the shredded file's start bytes are gone.
        assertEquals("All (2)", pages(scanned(volume.path, shred = true))[0].first)

        // On a read-only volume the shred action is hidden.
        volume.setWritable(false)
        assertFalse(select(scanned(volume.path, shred = true), 0, R.id.menu_item_shred, 0).isVisible)
    }

    @Test
    fun leavingPausesUnpaidScansAndTheNotificationActionsReachTheScan() {
        // userLeaving pauses an unpaid scan. The notification's action then brings up the purchase
        // message instead of controlling the scan.
        val unpaid = runningScan()
        unpaid.userLeaving()
        assertTrue(FileScanner.instance.mounted!!.isPaused())
        unpaid.newIntent(notifiedAction(unpaid.get()))
        assertEquals(unpaid.get().getString(R.string.purchase_message), shadowOf(dialog()).message)
        unpaid.get().abortScan()

        // Setting "purchased" in the "prefs" file makes the next scan count as paid.
        Tiny.context.getSharedPreferences("prefs", 0).edit().putBoolean("purchased", true).commit()
        val paid = runningScan()
        val fs = FileScanner.instance.mounted!!
        paid.userLeaving()
        // A paid scan keeps running when the user leaves.
        assertFalse(fs.isPaused())
        // The notification's action pauses the scan, and ACTION_RESUME resumes it. Both go through
        // UndeleteService, and the main looper is idled before each check.
        for ((intent, paused) in listOf(notifiedAction(paid.get()) to true, Intent(UndeleteService.ACTION_RESUME) to false)) {
            Robolectric.buildService(UndeleteService::class.java, intent).create().startCommand(0, 1)
            ShadowLooper.idleMainLooper()
            assertEquals(paused, fs.isPaused())
        }
        paid.get().abortScan()
    }

    @Test
    fun abortEndsTheScanAndFailuresEndInTheErrorDialog() {
        val activity = runningScan().get()
        // Back opens the abort prompt, and OK aborts the scan. After that the dialog is gone and
        // the progress area is empty.
        activity.onBackPressed()
        ok()
        awaitScan(activity)
        assertFalse(dialog().isShowing)
        assertEquals(0, activity.progress.childCount)
        // The clock is moved on four seconds. Then a first back press only shows back_prompt, and
        // a second one finishes the activity.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.back_prompt), ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // A blank image opened without generic ends in the error dialog with this message.
        scanned(image(4096).path)
        assertTrue(dialog().isShowing)
        assertEquals("Can't open file system!", shadowOf(dialog()).message)
    }

    @Test
    fun menuSortsFiltersAndOpensItsScreens() {
        val activity = scanned(volume().path)
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.menu_item_sort)
        // Choosing index 1 with the box checked orders All by size, largest first: 5006, 3006,
        // then 1014 bytes.
        dialog().listView.performItemClick(null, 1, 0)
        (shadowOf(dialog()).view as CheckBox).isChecked = true
        ok()
        assertEquals(listOf("16384.jpg  5.01 kB", "8192.jpg  3.01 kB", "24576.pdf  1.01 kB"), pages(activity)[0].second)

        shadow.clickMenuItem(R.id.menu_item_filters)
        ShadowLooper.idleMainLooper()
        val filters = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking the JPG row of the filters dialog hides the jpgs. The title still counts all
        // three files.
        filters.listView.performItemClick(null, FileType.JPG.ordinal, 0)
        ok(filters)
        assertEquals("All (3)" to listOf("24576.pdf  1.01 kB"), pages(activity)[0])

        // Purchase shows not_purchased and leaves the app unpaid, so the purchase menu item stays
        // visible.
        shadow.clickMenuItem(R.id.menu_item_purchase)
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.not_purchased), ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.isPurchased())
        assertTrue(shadow.optionsMenu.findItem(R.id.menu_item_purchase).isVisible)

        shadow.clickMenuItem(R.id.menu_item_about)
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadow.nextStartedActivity).setup().get()
        assertEquals("Undelete 1.0", (content(about).getChildAt(0) as TextView).text)

        shadow.clickMenuItem(R.id.menu_item_tips)
        assertEquals(activity.getString(R.string.helpScanInterfaceScreen), shadowOf(dialog()).message)

        shadow.clickMenuItem(R.id.menu_item_send_logs)
        // Send logs starts a chooser. Its EXTRA_INTENT is the ACTION_SEND carrying the report
        // subject and the logged lines.
        val send = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("BETA_DEBUG_REPORT", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Mounted FS"))
    }
}
