package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 充值记录分页。A missing list yields an empty list; a missing page yields page 1.
 */
data class RechargeOrdersData(
    @SerializedName("list") val list: List<RechargeOrder> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0
)
