package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 高清视频出片状态 */
data class SvHqJobStatus(
    @SerializedName("job_id") val jobId: Long = 0,
    @SerializedName("hq_video_id") val hqVideoId: Long = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("out_url") val outUrl: String? = null,
    @SerializedName("render_ms") val renderMs: Int = 0,
    @SerializedName("error_msg") val errorMsg: String? = null,
    @SerializedName("checks") val checks: SvHqChecks? = null,
)
