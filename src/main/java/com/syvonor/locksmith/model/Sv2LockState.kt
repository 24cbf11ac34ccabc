package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 锁定视频状态：approved（已通过的视频）、latest（最近一次上传）、
 * list 历史上传记录。全部可空。
 */
data class Sv2LockState(
    @SerializedName("approved") val approved: Sv2LockVideo? = null,
    @SerializedName("latest") val latest: Sv2LockVideo? = null,
    @SerializedName("list") val list: List<Sv2LockVideo>? = null,
)
