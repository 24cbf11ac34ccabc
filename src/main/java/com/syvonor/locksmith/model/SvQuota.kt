package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 今日变体配额 / 在线人数。 */
data class SvQuota(
    @SerializedName("day_date") val dayDate: String? = null,
    @SerializedName("district_code") val districtCode: String? = null,
    @SerializedName("online_locksmith_count") val onlineLocksmithCount: Int = 0,
    @SerializedName("variant_quota") val variantQuota: Int = 0,
    @SerializedName("variant_generated") val variantGenerated: Int = 0,
    @SerializedName("claimed_count") val claimedCount: Int = 0,
)
