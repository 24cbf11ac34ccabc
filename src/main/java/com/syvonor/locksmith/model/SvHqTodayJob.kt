package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 高清视频"今日状态"摘要 */
data class SvHqTodayJob(
    @SerializedName("status") val status: String? = null,
    @SerializedName("out_url") val outUrl: String? = null,
)
