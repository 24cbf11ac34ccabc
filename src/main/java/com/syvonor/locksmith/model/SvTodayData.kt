package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 今日任务 data：素材 profile、今日配额与已领取的任务（未领取时 task 为 null）。 */
data class SvTodayData(
    @SerializedName("profile") val profile: SvProfile? = null,
    @SerializedName("quota") val quota: SvQuota? = null,
    @SerializedName("task") val task: SvTask? = null,
    @SerializedName("lockid") val lockid: String? = null,
)
