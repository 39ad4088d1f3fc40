package fennevio.apps.undelete.ui.base

import android.app.Activity
import fennevio.apps.undelete.R
import fennevio.apps.undelete.util.Prefs
import tiny.lib.kotlin.android.ext.alertDialog

/** An activity that offers the full version. */
interface PurchaseHost {
    var adsEnabled: Boolean

    /** Explains that background scanning is part of the full version, and offers to buy it. */
    fun showPurchaseDialog() {
        (this as Activity).alertDialog {
            titleRes(R.string.buy)
            messageRes(R.string.purchase_message)
            positiveButton(R.string.buy) { Prefs.purchase(R.string.managedItemFull) }
            negativeButton(R.string.no)
        }.show()
    }
}
