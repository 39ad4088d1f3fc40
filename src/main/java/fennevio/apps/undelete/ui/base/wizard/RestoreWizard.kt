/*
 * Shows the holder's view in the progress layout while copying each entry's byte range from the
 * mounted file system to a file in outPath named after the entry, then removes the view and clears
 * restoring.
 */
package fennevio.apps.undelete.ui.base.wizard

import fennevio.apps.undelete.storage.FileEntry
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.base.ProgressHolder
import fennevio.apps.undelete.ui.widgets.GrowingLayout
import fennevio.apps.undelete.util.FileScanner
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import tiny.lib.kotlin.android.logError

/** Copies found files out of the mounted file system. */
interface RestoreWizard {
    val progress: GrowingLayout
    var volume: StorageVolume
    var restoreProgress: ProgressHolder
    var restoring: Boolean
    var restoreAborting: AtomicBoolean

    /** Runs off the UI thread; answers whether every file was written. */
    fun restoreFiles(files: List<FileEntry>?, outPath: String, holder: ProgressHolder): Boolean {
        val entries = files ?: emptyList()
        progress.post { progress.addView(holder.view) }
        holder.setProgressBounds(entries.size)
        var written = 0
        val dir = File(outPath)
        dir.mkdirs()
        for (entry in entries) {
            // An abort stops before the next entry; entries not reached count as unwritten, so the
            // result is false.
            if (restoreAborting.get()) break
            holder.setTitle(written, entry.name, false)
            try {
                // FileOutputStream replaces any file of the same name; a failed copy is logged and
                // the loop moves on.
                FileOutputStream(File(dir, entry.name)).use {
                    (FileScanner.instance.mounted ?: throw IOException("No file system")).copyTo(entry.offset, entry.size, it.channel)
                }
                written++
            } catch (e: IOException) {
                logError("restoreFiles", e)
            }
        }
        progress.post { progress.removeView(holder.view) }
        restoring = false
        // A null or empty list writes nothing and still answers true, since 0 == 0.
        return written == entries.size
    }
}
