// Stand-in for the tiny.lib helper library: dialog builders that return an unshown android.app.AlertDialog.
package tiny.lib.kotlin.android.ext

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox

class DialogBuilder(activity: Activity) {
    val builder = AlertDialog.Builder(activity)

    fun titleRes(res: Int) = builder.setTitle(res)

    fun messageRes(res: Int) = builder.setMessage(res)

    fun message(text: String?) = builder.setMessage(text)

    fun cancelable(value: Boolean) = builder.setCancelable(value)

    fun positiveButton(res: Int, action: () -> Unit = {}) = builder.setPositiveButton(res) { _, _ -> action() }

    fun negativeButton(res: Int, action: () -> Unit = {}) = builder.setNegativeButton(res) { _, _ -> action() }

    fun neutralButton(res: Int) = builder.setNeutralButton(res, null)
}

fun Activity.alertDialog(init: DialogBuilder.() -> Unit): AlertDialog = DialogBuilder(this).apply(init).builder.create()

/** A single-choice list with a check box under it whose text follows its state. */
class ChoiceBuilder(private val activity: Activity) {
    var selectedIndex = 0
    private val builder = AlertDialog.Builder(activity)
    private var labels = emptyArray<String>()
    private val box = CheckBox(activity)

    fun titleRes(res: Int) = builder.setTitle(res)

    fun items(vararg res: Int) {
        labels = res.map { activity.getString(it) }.toTypedArray()
    }

    /** OK hands on the check box's state and the chosen index. */
    fun checkBoxPromptRes(checkedRes: Int, uncheckedRes: Int, onOk: (Boolean, Int) -> Unit) {
        box.setText(uncheckedRes)
        box.setOnCheckedChangeListener { _, checked -> box.setText(if (checked) checkedRes else uncheckedRes) }
        builder.setView(box).setPositiveButton(android.R.string.ok) { _, _ -> onOk(box.isChecked, selectedIndex) }
    }

    fun create(): AlertDialog = builder.setSingleChoiceItems(labels, selectedIndex) { _, which -> selectedIndex = which }.create()
}

fun Activity.choiceDialog(init: ChoiceBuilder.() -> Unit) = ChoiceBuilder(this).apply(init).create()
