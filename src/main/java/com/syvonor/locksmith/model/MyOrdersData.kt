package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 我的订单分页。
 */
data class MyOrdersData(
    @SerializedName("list") val list: List<MyOrder> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0
)
