package fennevio.apps.undelete

import android.app.Application
import tiny.lib.kotlin.android.ext.Tiny

class UndeleteApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // createIntent and the helpers build intents and read resources through this context.
        Tiny.context = this
    }
}
