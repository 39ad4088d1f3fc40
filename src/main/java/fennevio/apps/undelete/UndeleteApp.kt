/*
 * Hands the application object to Tiny.context at startup, which Prefs relies on.
 */
package fennevio.apps.undelete

import android.app.Application
import tiny.lib.kotlin.android.ext.Tiny

class UndeleteApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Tiny.context = this
    }
}
