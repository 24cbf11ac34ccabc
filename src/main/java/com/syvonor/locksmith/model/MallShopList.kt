package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 店铺商品分页 */
data class MallShopList(
    @SerializedName("list") val list: List<MallShopProduct> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0,
)
