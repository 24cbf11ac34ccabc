package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 行政区划的一级条目；code 作为下一级的 parent。
 */
data class DistrictItem(
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null
)
