package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 充值下单结果（camelCase 键，与 RechargeOrder 一致）。
 * manualGuide 缺省时由页面使用本地兜底引导文案。
 */
data class RechargeOrderCreate(
    @SerializedName("orderNo")
    val orderNo: String? = null,

    @SerializedName("amount")
    val amount: Double = 0.0,

    @SerializedName("status")
    val status: String? = null,

    @SerializedName("manualGuide")
    val manualGuide: ManualGuide? = null
)
