/*
 * Keeps settings and the purchase flag in the private SharedPreferences file named prefs, reached
 * through Tiny.context, which UndeleteApp sets at startup; every setter writes with apply, which
 * returns before the write reaches disk.
 */
package fennevio.apps.undelete.util

import android.content.Context
import billing.Store
import tiny.lib.kotlin.android.ext.Tiny
import tiny.lib.misc.utils.Events

object Prefs {
    private val prefs get() = Tiny.context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun isPurchased() = prefs.getBoolean("purchased", false)

    /** ADS_RE_ENABLE_EVENT has the screens recheck the purchase. */
    fun purchase(productId: Int) {
        // The flag is saved only when Store.purchase answers true, but the event goes out either
        // way.
        if (Store.purchase(Tiny.context.getString(productId))) prefs.edit().putBoolean("purchased", true).apply()
        Events.send("ADS_RE_ENABLE_EVENT")
    }

    fun setAdsSuspended(suspended: Boolean) = prefs.edit().putBoolean("ads_suspended", suspended).apply()

    fun setFirstEnableTime(time: Long?) = prefs.edit().apply {
        // Null removes the key rather than storing a value.
        if (time == null) remove("first_enable_time") else putLong("first_enable_time", time)
    }.apply()

    /** 0 by scan (offset), 1 by size, 2 by type. */
    fun getSortOrder() = prefs.getInt("sort_order", 0)

    fun setSortOrder(order: Int) = prefs.edit().putInt("sort_order", order).apply()

    fun isSortDescending() = prefs.getBoolean("sort_descending", false)

    fun setSortDescending(descending: Boolean) = prefs.edit().putBoolean("sort_descending", descending).apply()

    /** The names of the file types that the lists hide. */
    fun getHiddenTypes(): Set<String> = prefs.getStringSet("hidden_types", null) ?: emptySet()

    fun setHiddenTypes(types: Set<String>) = prefs.edit().putStringSet("hidden_types", types).apply()
}
