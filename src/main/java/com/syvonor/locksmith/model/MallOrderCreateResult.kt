package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 下单成功响应 */
data class MallOrderCreateResult(
    @SerializedName("order_id") val orderId: Long = 0L,
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("goods_amount") val goodsAmount: Double = 0.0,
    @SerializedName("shipping_fee") val shippingFee: Double = 0.0,
    @SerializedName("total_amount") val totalAmount: Double = 0.0,
)
