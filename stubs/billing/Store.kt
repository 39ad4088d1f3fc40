// Stand-in for the app store's billing service, which is not rebuilt: every purchase answers unpaid.
package billing

import android.widget.Toast
import fennevio.apps.undelete.R
import tiny.lib.kotlin.android.ext.Tiny

object Store {
    /** Returns whether [productId] was paid for: never, here. */
    fun purchase(productId: String): Boolean {
        Toast.makeText(Tiny.context, R.string.not_purchased, Toast.LENGTH_SHORT).show()
        return false
    }
}
