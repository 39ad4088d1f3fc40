/*
 * Offers the full version in a dialog from the implementing Activity; Buy passes the product id
 * resource to Prefs.purchase, No just closes it.
 */
package fennevio.apps.undelete.ui.base

import android.app.Activity
import fennevio.apps.undelete.R
import fennevio.apps.undelete.util.Prefs
import tiny.lib.kotlin.android.ext.alertDialog

interface PurchaseHost {
    var adsEnabled: Boolean

    fun showPurchaseDialog() {
        (this as Activity).alertDialog {
            titleRes(R.string.buy)
            messageRes(R.string.purchase_message)
            positiveButton(R.string.buy) { Prefs.purchase(R.string.managedItemFull) }
            negativeButton(R.string.no)
        }.show()
    }
}
