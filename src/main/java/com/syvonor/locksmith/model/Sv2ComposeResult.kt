package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** v2 合成请求返回：合成 job 及复用 / 入队 / 去重标记。 */
data class Sv2ComposeResult(
    @SerializedName("job") val job: Sv2Job? = null,
    @SerializedName("reused") val reused: Boolean = false,
    @SerializedName("queued") val queued: Boolean = false,
    @SerializedName("dedup") val dedup: Boolean = false,
)
