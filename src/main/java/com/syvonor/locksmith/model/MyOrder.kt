package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 我的订单列表中的一行。
 */
data class MyOrder(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("service_type") val serviceType: String? = null,
    @SerializedName("service_name") val serviceName: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
