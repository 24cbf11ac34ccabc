package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 绑定关系（客户-城市维度）。
 * bind_status: bound / manual_unbound / timeout_unbound。
 * customerId is non-null because it is always sent as customer_id when unbinding.
 */
data class MyBindingItem(
    @SerializedName("customer_id") val customerId: Long = 0L,
    @SerializedName("city") val city: String? = null,
    @SerializedName("district_name") val districtName: String? = null,
    @SerializedName("district_code") val districtCode: String? = null,
    @SerializedName("customer_phone_masked") val customerPhoneMasked: String? = null,
    @SerializedName("first_completed_at") val firstCompletedAt: String? = null,
    @SerializedName("timeout_miss_count") val timeoutMissCount: Int = 0,
    @SerializedName("bind_status") val bindStatus: String? = null
)
