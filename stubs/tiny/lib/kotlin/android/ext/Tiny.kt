// Stand-in for the tiny.lib helper library: the app's context, resources named at run time and background tasks.
package tiny.lib.kotlin.android.ext

import android.app.Activity
import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Tiny {
    lateinit var context: Context
    private val tasks = Tasks()

    /** Resolves a name such as "R.layout.main" to its resource id. */
    fun resId(name: String): Int {
        val (_, type, entry) = name.split('.')
        return context.resources.getIdentifier(entry, type, context.packageName)
    }

    fun tasks() = tasks

    class Tasks {
        private val executor = Executors.newSingleThreadExecutor()

        fun executor(): ExecutorService = executor

        fun async(block: () -> Unit) = executor.execute(block)
    }
}

fun Activity.runUI(block: () -> Unit) = runOnUiThread(block)
