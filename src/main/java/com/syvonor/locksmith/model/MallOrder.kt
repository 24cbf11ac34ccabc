/*
 * Holds one shop order as Gson fills it from snake_case JSON keys. Defaults make absent fields
 * zero, null or an empty item list, so readers need no null check on items. The companion turns
 * the status codes into Chinese labels for display.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 商城订单
 */
data class MallOrder(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("goods_amount") val goodsAmount: Double = 0.0,
    @SerializedName("shipping_fee") val shippingFee: Double = 0.0,
    @SerializedName("total_amount") val totalAmount: Double = 0.0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("pay_status") val payStatus: String? = null,
    @SerializedName("after_sale_status") val afterSaleStatus: String? = null,
    @SerializedName("receiver_name") val receiverName: String? = null,
    @SerializedName("receiver_phone") val receiverPhone: String? = null,
    @SerializedName("receiver_address") val receiverAddress: String? = null,
    @SerializedName("remark") val remark: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("cancelled_at") val cancelledAt: String? = null,
    @SerializedName("items") val items: List<MallOrderItem> = emptyList(),
) {
    companion object {
        // 订单状态
        const val ST_PENDING_PAYMENT = "pending_payment"
        const val ST_PENDING_DELIVERY = "pending_delivery"
        const val ST_SHIPPED = "shipped"
        const val ST_COMPLETED = "completed"
        const val ST_CANCELLED = "cancelled"
        /**
         * This is one value of status. The afterSaleStatus field is a separate string that
         * statusText never reads.
         */
        const val ST_AFTER_SALE = "after_sale"

        /**
         * Each known code maps to its fixed label. An unknown non-blank code is shown unchanged,
         * so "refunding" displays as "refunding". A null or blank status displays as "--".
         */
        fun statusText(status: String?): String = when (status) {
            ST_PENDING_PAYMENT -> "待付款"
            ST_PENDING_DELIVERY -> "待发货"
            ST_SHIPPED -> "已发货"
            ST_COMPLETED -> "已完成"
            ST_CANCELLED -> "已取消"
            ST_AFTER_SALE -> "售后中"
            else -> status?.takeIf { it.isNotBlank() } ?: "--"
        }
    }
}
