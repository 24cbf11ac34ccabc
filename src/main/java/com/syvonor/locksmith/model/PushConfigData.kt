/*
 * Holds push settings parsed by Gson: a vendor name with its app id, key and secret, each null
 * when absent.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class PushConfigData(
    @SerializedName("vendor")
    val vendor: String? = null,

    @SerializedName("appId")
    val appId: String? = null,

    @SerializedName("appKey")
    val appKey: String? = null,

    @SerializedName("appSecret")
    val appSecret: String? = null
)
