/*
 * Lets an Activity ask where restored files should go; the implementer must be an Activity, since
 * the default method casts this to one.
 */
package fennevio.apps.undelete.ui.base

import android.app.Activity
import android.app.AlertDialog
import android.os.Environment
import android.widget.EditText
import android.widget.Toast
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileEntry
import fennevio.apps.undelete.storage.StorageVolume
import java.io.File

interface FolderPickerHost {

    /** Names [entry] and asks for a folder, by default one on external storage; OK hands on a non-empty path. */
    fun pickRestoreFolder(entry: FileEntry?, volume: StorageVolume, onPicked: (String) -> Unit) {
        val activity = this as Activity
        val field = EditText(activity)
        // Proposes Restored/ plus the volume's display name under external storage, which the user
        // can edit.
        field.setText(File(Environment.getExternalStorageDirectory(), "Restored/" + volume.displayName).path)
        AlertDialog.Builder(activity)
                .setTitle(R.string.restore)
                .setMessage(entry?.name)
                .setView(field)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val path = field.text.toString().trim()
                    // A blank or whitespace-only path only shows a toast, and the dialog closes
                    // without calling onPicked.
                    if (path.isEmpty()) {
                        Toast.makeText(activity, R.string.toast_empty_folder, Toast.LENGTH_SHORT).show()
                    } else {
                        onPicked(path)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
