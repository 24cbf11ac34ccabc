package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** HQ 合成任务的 checks 字段 */
data class SvHqChecks(
    @SerializedName("video_stream_identical") val videoStreamIdentical: Boolean = false,  // 视频流一致
    @SerializedName("duration_match") val durationMatch: Boolean = false,                  // 时长一致
    @SerializedName("resolution_match") val resolutionMatch: Boolean = false,              // 分辨率一致
    @SerializedName("fps_match") val fpsMatch: Boolean = false,                            // 帧率一致
    @SerializedName("audio_replaced") val audioReplaced: Boolean = false,                  // 音频已替换
    @SerializedName("src_md5") val srcMd5: String? = null                                  // 源视频 MD5
)
