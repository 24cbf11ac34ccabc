package com.syvonor.locksmith.account

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.Stand.idle
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Types into the EditText [id] of [a]. */
fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Runs [action] and waits for the toast it brings (toasts after network answers come later). */
fun toastOf(action: () -> Unit): String {
    val before = ShadowToast.getLatestToast()
    action()
    Stand.waitFor { ShadowToast.getLatestToast() !== before }
    return toast()!!
}

/** Runs [action] and waits for the dialog it opens (pickers and answers open them asynchronously). */
fun dialogOf(action: () -> Unit): Dialog {
    val prev = ShadowDialog.getLatestDialog()
    action()
    var d: Dialog? = null
    Stand.waitFor { d = ShadowDialog.getLatestDialog(); d != null && d !== prev && d!!.isShowing }
    return d!!
}

/** Taps item [index] of a list dialog (the DistrictPicker's levels). */
fun pickItem(d: Dialog, index: Int) {
    val list = (d as androidx.appcompat.app.AlertDialog).listView as ListView
    list.performItemClick(null, index, index.toLong())
}

/** The first EditText under [v] (the deactivate dialog's password field has no id). */
fun editTextIn(v: View): EditText? = when (v) {
    is EditText -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editTextIn(v.getChildAt(it)) }
    else -> null
}

/** The next activity [a] started (after dialog button messages have run). */
fun nextStarted(a: Activity): String? {
    idle()
    return shadowOf(a).nextStartedActivity?.component?.className
}
