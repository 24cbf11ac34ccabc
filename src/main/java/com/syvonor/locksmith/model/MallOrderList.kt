package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 订单分页 */
data class MallOrderList(
    @SerializedName("list") val list: List<MallOrder> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0,
)
