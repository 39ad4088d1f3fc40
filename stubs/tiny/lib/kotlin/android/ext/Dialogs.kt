// Stand-in for the tiny.lib helper library: dialog builders that return an unshown android.app.AlertDialog.
package tiny.lib.kotlin.android.ext

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox

class DialogBuilder(activity: Activity) {
    val builder = AlertDialog.Builder(activity)

    fun titleRes(res: Int) { builder.setTitle(res) }

    fun messageRes(res: Int) { builder.setMessage(res) }

    fun message(text: String?) { builder.setMessage(text) }

    fun cancelable(value: Boolean) { builder.setCancelable(value) }

    fun positiveButton(res: Int, action: () -> Unit = {}) { builder.setPositiveButton(res) { _, _ -> action() } }

    fun negativeButton(res: Int, action: () -> Unit = {}) { builder.setNegativeButton(res) { _, _ -> action() } }

    fun neutralButton(res: Int) { builder.setNeutralButton(res, null) }
}

fun Activity.alertDialog(init: DialogBuilder.() -> Unit): AlertDialog = DialogBuilder(this).apply(init).builder.create()

class ChoiceBuilder(private val activity: Activity) {
    var selectedIndex = 0
    private var titleRes = 0
    private var items = IntArray(0)
    private var checkBoxTexts = IntArray(0)
    private var onOk: (Boolean, Int) -> Unit = { _, _ -> }

    fun titleRes(res: Int) { titleRes = res }

    fun items(vararg res: Int) { items = res }

    /** A check box under the list whose text follows its state; [onOk] gets its state and the chosen index. */
    fun checkBoxPromptRes(checkedRes: Int, uncheckedRes: Int, onOk: (Boolean, Int) -> Unit) {
        checkBoxTexts = intArrayOf(checkedRes, uncheckedRes)
        this.onOk = onOk
    }

    fun build(): AlertDialog {
        val box = CheckBox(activity)
        box.setText(checkBoxTexts[1])
        box.setOnCheckedChangeListener { _, checked -> box.setText(checkBoxTexts[if (checked) 0 else 1]) }
        return AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setSingleChoiceItems(items.map { activity.getString(it) }.toTypedArray(), selectedIndex) { _, which -> selectedIndex = which }
                .setView(box)
                .setPositiveButton(android.R.string.ok) { _, _ -> onOk(box.isChecked, selectedIndex) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}

fun Activity.choiceDialog(init: ChoiceBuilder.() -> Unit): AlertDialog = ChoiceBuilder(this).apply(init).build()
