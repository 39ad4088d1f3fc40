// Stand-in for the tiny.lib helper library: an explicit intent for a class of the app.
package tiny.lib.misc.utils

import android.content.Intent
import tiny.lib.kotlin.android.ext.Tiny

object IntentUtils {
    fun getIntent(cls: Class<*>): Intent = Intent(Tiny.context, cls)
}
