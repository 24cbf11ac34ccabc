/*
 * Gson model of a guide: an optional title plus its text lines.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class ManualGuide(
    @SerializedName("title") val title: String? = null,
    @SerializedName("lines") val lines: List<String> = emptyList()
)
