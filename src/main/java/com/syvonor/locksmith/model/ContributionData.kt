/*
 * Holds contribution points, online-day milestones, mall spending, recent contribution items,
 * point rules and mid-term incentive state, all parsed by Gson. Every constructor parameter has a
 * default, so Kotlin also generates a no-argument constructor, and a field absent from the JSON
 * keeps its zero, empty or null default. Only accrualActive needs conversion before use, which
 * accrualActiveFlag performs.
 */
package com.syvonor.locksmith.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * 贡献值 + 在线加分 + 中期激励。
 * accrual_active 以 [JsonElement] 接收，由 jsonToBool 转为布尔值。
 */
data class ContributionData(
    @SerializedName("total_points")          val totalPoints: Int = 0,
    @SerializedName("valid_online_days")     val validOnlineDays: Int = 0,
    @SerializedName("online_milestone_count") val onlineMilestoneCount: Int = 0,
    @SerializedName("next_milestone_in_days") val nextMilestoneInDays: Int = 0,
    @SerializedName("mall_paid_total")       val mallPaidTotal: Double = 0.0,
    @SerializedName("recent")                val recent: List<ContributionItem> = emptyList(),
    @SerializedName("rules")                 val rules: Map<String, Int>? = null,
    @SerializedName("join_year")             val joinYear: Int? = null,
    @SerializedName("is_senior")             val isSenior: Boolean = false,
    @SerializedName("hist_points_1_5")       val histPoints1To5: Int = 0,
    @SerializedName("points_current_year")   val pointsCurrentYear: Int = 0,
    @SerializedName("incentive_status")      val incentiveStatus: String? = null,
    @SerializedName("accrual_active")        val accrualActive: JsonElement? = null,
    @SerializedName("accrual_status_text")   val accrualStatusText: String? = null
) {
    /**
     * Passes false as the fallback to jsonToBool, so callers get a plain Boolean instead of the
     * raw element. Which JSON values count as true is decided inside jsonToBool.
     */
    val accrualActiveFlag: Boolean get() = accrualActive.jsonToBool(false)
}
