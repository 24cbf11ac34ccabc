/*
 * Models one after-sale request that Gson fills from snake_case JSON; every field has a default,
 * so fields missing from the JSON keep zero, null or empty values. The companion holds the integer
 * status codes and the three type strings. typeText turns a type string into its Chinese label,
 * and canWithdraw depends on status alone.
 */
package com.syvonor.locksmith.ui.mall

import com.google.gson.annotations.SerializedName

/** 售后 */
data class MallAfterSale(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("order_id") val orderId: Long = 0,
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("order_item_id") val orderItemId: Long? = null,
    @SerializedName("user_id") val userId: Long? = null,
    /** refund 仅退款 / return 退货退款 / exchange 换货 */
    @SerializedName("type") val type: String? = null,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("images") val images: List<String> = emptyList(),
    @SerializedName("status") val status: Int = 0,
    @SerializedName("status_text") val statusText: String? = null,
    @SerializedName("refund_amount") val refundAmount: Double = 0.0,
    @SerializedName("admin_remark") val adminRemark: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("closed_at") val closedAt: String? = null
) {
    /**
     * True only for status 0 (pending); approved, rejected, completed and withdrawn requests all
     * return false.
     */
    val canWithdraw: Boolean get() = status == ST_PENDING

    companion object {
        /** 状态码 */
        const val ST_PENDING = 0     // 待审核
        const val ST_APPROVED = 1    // 已同意
        const val ST_REJECTED = 2    // 已拒绝
        const val ST_COMPLETED = 3   // 已完成
        const val ST_WITHDRAWN = 4   // 已撤销

        val TYPES = listOf("refund", "return", "exchange")

        /**
         * An unknown non-blank type is shown as it is, so "gift" stays "gift"; a null or blank
         * type gives "--".
         */
        fun typeText(t: String?): String = when (t) {
            "refund" -> "仅退款"
            "return" -> "退货退款"
            "exchange" -> "换货"
            else -> t?.takeIf { it.isNotBlank() } ?: "--"
        }
    }
}
