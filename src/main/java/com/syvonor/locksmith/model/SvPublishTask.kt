/*
 * Models a publish task that Gson builds from JSON, with an optional payload. It turns the
 * platform and status codes into display labels. Any code not listed is shown as its raw string,
 * or "-" when null.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 发布任务。 */
data class SvPublishTask(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("video_task_id") val videoTaskId: Long = 0L,
    @SerializedName("platform") val platform: String? = null,      // douyin / kuaishou / shipinhao
    @SerializedName("scheduled_at") val scheduledAt: String? = null,
    @SerializedName("status") val status: String? = null,          // pending / dispatched / published / failed / cancelled
    @SerializedName("dispatch_mode") val dispatchMode: String? = null,
    @SerializedName("payload") val payload: SvPublishPayload? = null,
) {
    /**
     * Maps the three known platform codes to labels; for example, "kuaishou" gives 快手 and null
     * gives "-".
     */
    val platformText: String
        get() = when (platform) {
            "douyin" -> "抖音"
            "kuaishou" -> "快手"
            "shipinhao" -> "视频号"
            else -> platform ?: "-"
        }

    /**
     * "cancelled" is labelled as skipped (已跳过), not cancelled.
     */
    val statusText: String
        get() = when (status) {
            "pending" -> "待下发"
            "dispatched" -> "待发布"
            "published" -> "已发布"
            "failed" -> "发布失败"
            "cancelled" -> "已跳过"
            else -> status ?: "-"
        }

    /** 是否仍可处理（待下发或待发布）。 */
    val actionable: Boolean get() = status == "pending" || status == "dispatched"
}
