/*
 * Opened through createIntent, which stores the folder path as an extra that onCreate requires;
 * the rows are plain file names in String order.
 */
package fennevio.apps.undelete.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File
import tiny.lib.misc.utils.IntentUtils

/** Lists the names of the files in a folder, titled with its path. */
class FSListActivity : AppCompatActivity() {

    companion object {
        private const val extraPath = "extra_path"

        fun createIntent(path: String) = IntentUtils.getIntent(FSListActivity::class.java).putExtra(extraPath, path)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra(extraPath)!!
        title = path
        val list = ListView(this)
        // File.list() gives null when the path is not a readable directory, which shows an empty
        // list instead.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, File(path).list()?.sorted() ?: emptyList())
        setContentView(list)
    }
}
