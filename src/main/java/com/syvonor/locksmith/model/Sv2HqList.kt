/*
 * Gson model pairing an optional district with a nullable list of Sv2Hq.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class Sv2HqList(
    @SerializedName("district") val district: String? = null,
    @SerializedName("list") val list: List<Sv2Hq>? = null,
)
