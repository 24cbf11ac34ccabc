/*
 * Gson-mapped violation record with its point deductions.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * Numeric fields are non-null and default to 0, so a missing key reads as 0, while type and
 * timestamp stay nullable.
 */
data class IncentiveViolation(
    @SerializedName("violation_type") val violationType: String? = null,
    @SerializedName("points_current_year_deducted") val pointsCurrentYearDeducted: Int = 0,
    @SerializedName("points_base_deducted") val pointsBaseDeducted: Int = 0,
    @SerializedName("multiplier") val multiplier: Int = 0,
    @SerializedName("created_at") val createdAt: String? = null
)
