package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 渲染任务状态与结果。 */
data class SvRenderStatus(
    @SerializedName("task_id") val taskId: Long = 0L,
    @SerializedName("status") val status: String? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("bytes") val bytes: Long = 0L,
    @SerializedName("error_msg") val errorMsg: String? = null,
    @SerializedName("queued") val queued: Boolean = false,
    @SerializedName("dedup") val dedup: Boolean = false,
)
