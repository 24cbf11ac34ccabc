package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 短视频任务列表 data（按 limit/offset 分页；total 按服务端原值，list 可能为 null）。 */
data class SvTaskList(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("list") val list: List<SvTask>? = null,
)
