/*
 * Carries one member's incentive standing as decoded from JSON: point totals before and after
 * decay, eligibility and payability flags with an optional reason, and per-year and violation
 * detail lists.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so omitted counts are 0, flags false and lists empty;
 * join year, the 1–5 historic points and the estimated reward stay null when absent, keeping
 * "missing" apart from zero.
 */
data class IncentiveMe(
    @SerializedName("join_year") val joinYear: Int? = null,
    @SerializedName("is_senior") val isSenior: Boolean = false,
    @SerializedName("hist_base_points") val histBasePoints: Int = 0,
    @SerializedName("decay_percent") val decayPercent: Int = 0,
    @SerializedName("effective_base_points") val effectiveBasePoints: Int = 0,
    @SerializedName("hist_points_1_5") val histPoints1To5: Int? = null,
    @SerializedName("points_current_year") val pointsCurrentYear: Int = 0,
    @SerializedName("total_points_for_calc") val totalPointsForCalc: Int = 0,
    @SerializedName("eligible") val eligible: Boolean = false,
    @SerializedName("disqualified_reason") val disqualifiedReason: String? = null,
    @SerializedName("payable") val payable: Boolean = false,
    @SerializedName("estimated_reward") val estimatedReward: Double? = null,
    @SerializedName("yearly") val yearly: List<IncentiveYear> = emptyList(),
    @SerializedName("violations") val violations: List<IncentiveViolation> = emptyList()
)
