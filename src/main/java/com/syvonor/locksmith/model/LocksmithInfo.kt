package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 师傅信息。
 */
data class LocksmithInfo(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("status") val status: String? = null
)
