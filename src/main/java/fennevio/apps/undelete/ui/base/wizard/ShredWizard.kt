/*
 * Runs the zeroing on a Tiny background task and reports through shredProgress inside the progress
 * layout, then ends with a toast giving the count. The implementer must be an Activity, and every
 * change to the found lists is sent to the UI thread, because FileScanner.remove expects the main
 * thread.
 */
package fennevio.apps.undelete.ui.base.wizard

import android.app.Activity
import android.support.v7.view.ActionMode
import android.widget.Toast
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileEntry
import fennevio.apps.undelete.ui.base.ProgressHolder
import fennevio.apps.undelete.ui.widgets.GrowingLayout
import fennevio.apps.undelete.util.FileScanner
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import tiny.lib.kotlin.android.ext.Tiny
import tiny.lib.kotlin.android.ext.alertDialog
import tiny.lib.kotlin.android.ext.runUI
import tiny.lib.kotlin.android.logError

interface ShredWizard {
    val progress: GrowingLayout
    var actionMode: ActionMode?
    var shredProgress: ProgressHolder
    var shredding: Boolean
    var shredAborting: AtomicBoolean

    /** Asks once, then zeroes each entry's bytes and drops it from the found files. */
    fun shred(files: List<FileEntry>) {
        val activity = this as Activity
        activity.alertDialog {
            titleRes(R.string.shred)
            messageRes(R.string.shredMessage)
            positiveButton(R.string.shred) {
                // Ends the list's selection mode; files was already built from the checked rows,
                // so clearing the checks leaves it intact.
                actionMode?.finish()
                shredding = true
                // Cleared before starting so an abort left over from an earlier run does not stop
                // this one.
                shredAborting.set(false)
                progress.addView(shredProgress.view)
                shredProgress.setProgressBounds(files.size)
                Tiny.tasks().async {
                    var shredded = 0
                    for (entry in files) {
                        if (shredAborting.get()) break
                        shredProgress.setTitle(shredded, entry.name, false)
                        try {
                            (FileScanner.instance.mounted ?: throw IOException("No file system")).zero(entry.offset, entry.size)
                            // Only entries whose zeroing succeeded leave the lists; a failed one
                            // is logged and stays.
                            activity.runUI { FileScanner.instance.remove(entry) }
                            shredded++
                        } catch (e: IOException) {
                            logError("shred", e)
                        }
                    }
                    activity.runUI {
                        progress.removeView(shredProgress.view)
                        shredding = false
                        Toast.makeText(activity, activity.getString(R.string.toast_shredded, shredded), Toast.LENGTH_LONG).show()
                    }
                }
            }
            negativeButton(R.string.no)
        }.show()
    }
}
