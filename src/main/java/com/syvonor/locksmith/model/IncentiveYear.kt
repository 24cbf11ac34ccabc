/*
 * Gson-mapped points total for one year, where both fields default to 0.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class IncentiveYear(
    @SerializedName("year") val year: Int = 0,
    @SerializedName("points") val points: Int = 0
)
