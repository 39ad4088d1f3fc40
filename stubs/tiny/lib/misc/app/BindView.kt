// Stand-in for the tiny.lib helper library: a view looked up lazily by the property's name as its id.
package tiny.lib.misc.app

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView() = object : ReadOnlyProperty<Activity, V> {
    private var view: V? = null

    override fun getValue(thisRef: Activity, property: KProperty<*>): V =
            view ?: thisRef.findViewById<V>(resources.getIdentifier(property.name, "id", packageName)).also { view = it }
}
