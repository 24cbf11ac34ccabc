package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 任务领取响应 data */
data class SvClaimData(
    @SerializedName("reused") val reused: Boolean = false,
    @SerializedName("revived") val revived: Boolean = false,
    @SerializedName("task") val task: SvTask? = null,
    @SerializedName("lockid") val lockid: String? = null
)
