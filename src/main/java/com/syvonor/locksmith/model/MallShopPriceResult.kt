package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 店铺商品定价结果；message 为空时由调用方显示本地提示。 */
data class MallShopPriceResult(
    @SerializedName("message") val message: String? = null,
)
