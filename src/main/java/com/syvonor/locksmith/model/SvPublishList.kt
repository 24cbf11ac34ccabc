/*
 * Gson model holding a total count and a nullable list of publish tasks.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class SvPublishList(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("list") val list: List<SvPublishTask>? = null,
)
