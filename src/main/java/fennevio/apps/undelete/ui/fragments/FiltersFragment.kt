/*
 * Edits which file types the lists hide: checks start from the saved hidden set, toggles change
 * only the local array, and OK saves the unchecked types, while Cancel keeps the saved set.
 */
package fennevio.apps.undelete.ui.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.util.Prefs
import tiny.lib.misc.utils.Events

/** Lists the file types with a check each; the lists hide the unchecked ones. */
class FiltersFragment : DialogFragment() {

    companion object {
        const val TAG = "FiltersFragment"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val types = FileType.values()
        val hidden = Prefs.getHiddenTypes()
        val checked = BooleanArray(types.size) { types[it].name !in hidden }
        return AlertDialog.Builder(activity)
                .setTitle(R.string.filters)
                .setMultiChoiceItems(types.map { it.name }.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    Prefs.setHiddenTypes(types.filterIndexed { i, _ -> !checked[i] }.map { it.name }.toSet())
                    // The saved strings are enum names, the same ones FileListFragment compares
                    // with each entry's type.name, and this event makes it refresh.
                    Events.send(ScanActivity.eventSortChanged)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}
