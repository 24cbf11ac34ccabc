/*
 * Gson model of one profile: snake_case JSON keys map to camelCase properties, and the defaults
 * fill any key the payload leaves out.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * ready is true only when status is exactly the lowercase string "ready"; a null or differently
 * cased status gives false.
 */
data class SvProfile(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("locksmith_id") val locksmithId: Long = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("image_source") val imageSource: String? = null,
    @SerializedName("image_urls") val imageUrls: String? = null,
    @SerializedName("audio_url") val audioUrl: String? = null,
    @SerializedName("audio_duration_ms") val audioDurationMs: Int = 0,
    @SerializedName("collect_count") val collectCount: Int = 0,
    @SerializedName("last_collect_at") val lastCollectAt: String? = null,
    @SerializedName("lockid") val lockid: String? = null,
) { val ready get() = status == "ready" }
