package com.syvonor.locksmith.ui

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.core.DistrictRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 3-level district picker (province → city → district), shown as a chain
 * of AlertDialogs, one per level. The final pick reports the province,
 * city, district name and district code.
 */
class DistrictPicker(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onPicked: (province: String, city: String, district: String, districtCode: String?) -> Unit,
    private val onCancel: (() -> Unit)? = null,
) {

    fun show() {
        pickLevel(1, parent = null, province = "", city = "", district = "")
    }

    /** Walk one level at a time. */
    private fun pickLevel(
        level: Int,
        parent: String?,
        province: String,
        city: String,
        district: String,
    ) {
        scope.launch {
            // Loads each level when it is reached. If scope is cancelled first, no dialog appears.
            val items = DistrictRepo.districts(level, parent)
            // Nothing to show: toast instead of opening an empty dialog.
            if (items.isEmpty()) {
                // The chain ends here without calling onCancel.
                Toast.makeText(context, "暂无行政区划数据，请检查网络后重试", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // Labels fall back from name to code to "". The index lines up with items.
            val labels = items.map { it.name ?: it.code ?: "" }.toTypedArray()
            AlertDialog.Builder(context)
                .setTitle(titleOf(level))
                .setItems(labels) { _, idx ->
                    val pickedItem = items.getOrNull(idx) ?: return@setItems
                    // A null name reports "", even if the label showed the code.
                    val pickedName = pickedItem.name.orEmpty()
                    val pickedCode = pickedItem.code
                    when (level) {
                        // The picked code becomes the parent for the next query. The province name
                        // moves forward and the lower levels are reset.
                        1 -> pickLevel(2, pickedCode, pickedName, "", "")
                        2 -> pickLevel(3, pickedCode, province, pickedName, "")
                        else  -> onPicked(province, city, pickedName, pickedCode)
                    }
                }
                .setNegativeButton("取消") { _, _ ->
                    onCancel?.invoke()
                }
                // Treat system "Back" press the same as Cancel.
                .setOnCancelListener {
                    // Cancel may fire here as well as from the negative button.
                    onCancel?.invoke()
                }
                .show()
        }
    }

    private fun titleOf(level: Int) = when (level) {
        1    -> "选择省份"
        2    -> "选择城市"
        else -> "选择区县"
    }
}
