/*
 * Models one mall payment ledger entry read from JSON, and turns its raw pay status and pay method
 * codes into Chinese display labels.
 */
package com.syvonor.locksmith.ui.mall

import com.google.gson.annotations.SerializedName

data class MallLedger(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("order_id") val orderId: Long = 0,
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("pay_method") val payMethod: String? = null,
    @SerializedName("pay_status") val payStatus: String? = null,
    @SerializedName("pay_ref") val payRef: String? = null,
    @SerializedName("operator") val operator: String? = null,
    @SerializedName("remark") val remark: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("confirmed_at") val confirmedAt: String? = null,
) {
    /**
     * These constants are the exact payStatus strings that payStatusText matches against.
     */
    companion object {
        const val PAY_PENDING = "pending"
        const val PAY_CONFIRMED = "confirmed"
        const val PAY_CANCELLED = "cancelled"

        /**
         * Maps the three known status codes to labels; any other non-blank code is shown as it is,
         * and null or blank becomes "--".
         */
        fun payStatusText(s: String?): String = when (s) {
            PAY_PENDING -> "待确认"
            PAY_CONFIRMED -> "已确认"
            PAY_CANCELLED -> "已取消"
            else -> s?.takeIf { it.isNotBlank() } ?: "--"
        }

        /**
         * Uses the same fallback rule as payStatusText: "refund_reverse" gives its label, an
         * unknown "cash" shows as "cash", and "" shows "--".
         */
        fun methodText(m: String?): String = when (m) {
            "offline_ledger" -> "线下记账"
            "skeleton" -> "支付骨架(未开通)"
            "refund_reverse" -> "退款冲正"
            else -> m?.takeIf { it.isNotBlank() } ?: "--"
        }
    }
}
