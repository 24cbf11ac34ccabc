package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** HQ 任务列表 data */
data class SvHqJobList(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("list") val list: List<SvHqJob>? = null
)
