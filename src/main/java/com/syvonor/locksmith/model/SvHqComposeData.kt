package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** HQ 合成请求返回 data */
data class SvHqComposeData(
    @SerializedName("job") val job: SvHqJob? = null,
    @SerializedName("reused") val reused: Boolean = false,   // 复用已有 job
    @SerializedName("queued") val queued: Boolean = false,   // 已入队
    @SerializedName("dedup") val dedup: Boolean = false      // 去重命中
)
