/*
 * Shows one category of FileScanner's entries and refreshes when the scanner reports changed files
 * or the sort or filter settings change. The adapter rows and the entries list are built together
 * in the same order, so a checked row index picks the matching entry when a menu action runs. Rows
 * can be checked only while an action mode is open.
 */
package fennevio.apps.undelete.ui.fragments

import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileEntry
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.ui.base.wizard.ShredWizard
import fennevio.apps.undelete.util.FileScanner
import fennevio.apps.undelete.util.Prefs
import tiny.lib.misc.utils.Events

/**
 * Lists the found entries of one category, sorted and filtered as Prefs say. A long press starts the selection
 * mode, in which taps check rows for restoring or shredding.
 */
class FileListFragment : ListFragment(), Events.Listener, ActionMode.Callback {

    companion object {
        const val EXTRA_POSITION = "extra_position"
    }

    private lateinit var adapter: ArrayAdapter<String>
    private var entries = emptyList<FileEntry>()
    private var actionMode: ActionMode? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_activated_1)
        listAdapter = adapter
        // If the activity refuses the action mode, the row stays unchecked; returning true keeps
        // the long press from also counting as a click.
        listView.setOnItemLongClickListener { _, _, position, _ ->
            if (actionMode == null) {
                actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
                if (actionMode != null) listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            }
            listView.setItemChecked(position, actionMode != null)
            true
        }
        Events.subscribe(this, true, FileScanner.EVENT_FILES_CHANGED, ScanActivity.eventSortChanged)
        refresh()
    }

    override fun onDestroyView() {
        // Unsubscribing here stops events from reaching a fragment whose list view is gone.
        Events.unsubscribe(this)
        super.onDestroyView()
    }

    private var refreshPending = false

    /** A burst of found entries, each sending its event, refreshes the list once. */
    override fun onEvent(event: String, args: Array<Any>?) {
        // Fifty entries found in one pass send fifty events: the first posts a refresh and the
        // rest return here until it runs.
        if (view == null || refreshPending) return
        refreshPending = true
        listView.post {
            refreshPending = false
            // The view may be destroyed between posting and running.
            if (view != null) refresh()
        }
    }

    private fun refresh() {
        // The argument is looked up as a category key, with 0 holding all entries; a key without a
        // category leaves the list unchanged.
        val items = FileScanner.instance.categories()[arguments!!.getInt(EXTRA_POSITION)]?.first ?: return
        val hidden = Prefs.getHiddenTypes()
        val order = when (Prefs.getSortOrder()) {
            1 -> compareBy<FileEntry> { it.size }
            2 -> compareBy { it.type.name }
            else -> compareBy { it.offset }
        }
        // LongSparseArray hands values out in ascending offset order and the sort is stable, so
        // entries of equal size or type stay in offset order.
        entries = List(items.size()) { items.valueAt(it) }.filter { it.type.name !in hidden }
                .sortedWith(if (Prefs.isSortDescending()) order.reversed() else order)
        adapter.clear()
        // Each row reads like 8192.jpg, then two spaces, then the formatted size.
        adapter.addAll(entries.map { it.name + "  " + Formatter.formatFileSize(context, it.size) })
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.file_list, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val checked = listView.checkedItemPositions
        // Positions missing from the checked array count as unchecked.
        val chosen = entries.filterIndexed { i, _ -> checked[i] }
        when (item.itemId) {
            R.id.menu_item_restore -> (activity as ScanActivity).chooseRestoreFolder(chosen)
            R.id.menu_item_shred -> (activity as ShredWizard).shred(chosen)
            else -> return false
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        actionMode = null
        listView.clearChoices()
        listView.choiceMode = ListView.CHOICE_MODE_NONE
        // Redraws the rows so that none stays shown as activated.
        adapter.notifyDataSetChanged()
    }
}
