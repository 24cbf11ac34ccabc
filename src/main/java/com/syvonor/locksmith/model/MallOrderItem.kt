package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 商城订单项 */
data class MallOrderItem(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("product_id") val productId: Long = 0L,
    @SerializedName("name") val name: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("quantity") val quantity: Int = 1,
    @SerializedName("spec_json") val specJson: String? = null,
)
