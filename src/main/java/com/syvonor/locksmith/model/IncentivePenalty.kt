/*
 * Gson maps snake_case JSON keys onto a penalty's multiplier and note.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class IncentivePenalty(
    @SerializedName("base_multiplier") val baseMultiplier: Int? = null,
    @SerializedName("note") val note: String? = null
)
