package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 短视频任务（领取后渲染出片，含成片链接与错误信息）。 */
data class SvTask(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("day_date") val dayDate: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("bytes") val bytes: Long = 0L,
    @SerializedName("error_msg") val errorMsg: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
