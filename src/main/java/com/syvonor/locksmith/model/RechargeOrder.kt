package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 充值记录
 */
data class RechargeOrder(
    @SerializedName("orderNo")
    val orderNo: String? = null,
    
    @SerializedName("amount")
    val amount: Double = 0.0,

    @SerializedName("channel")
    val channel: String? = null, 

    @SerializedName("status")
    val status: String? = null, 

    @SerializedName("paidAt")
    val paidAt: String? = null,

    @SerializedName("createdAt")
    val createdAt: String? = null,

    @SerializedName("remark")
    val remark: String? = null
)
