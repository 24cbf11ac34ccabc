/*
 * Gson model grouping publish tasks under one day; list may be null.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class SvPublishDay(
    @SerializedName("day") val day: String? = null,
    @SerializedName("list") val list: List<SvPublishTask>? = null,
)
