package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 商品分页 */
data class MallProductList(
    @SerializedName("list") val list: List<MallProduct> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0,
)
