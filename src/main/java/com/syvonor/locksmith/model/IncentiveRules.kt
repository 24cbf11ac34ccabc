/*
 * Gson-mapped incentive rules combining listing state, a percent and nested decay and penalty
 * objects.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so an absent key stays distinct from false or zero.
 */
data class IncentiveRules(
    @SerializedName("listed") val listed: Boolean? = null,
    @SerializedName("listing_date") val listingDate: String? = null,
    @SerializedName("is_build_period") val isBuildPeriod: Boolean? = null,
    @SerializedName("percent") val percent: Double? = null,
    @SerializedName("decay") val decay: IncentiveDecay? = null,
    @SerializedName("penalty") val penalty: IncentivePenalty? = null,
    @SerializedName("status_text") val statusText: String? = null
)
