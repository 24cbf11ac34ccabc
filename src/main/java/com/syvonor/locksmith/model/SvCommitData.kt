package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 任务提交响应 data */
data class SvCommitData(
    @SerializedName("profile") val profile: SvProfile? = null,
    @SerializedName("lockid") val lockid: String? = null
)
