/*
 * Holds one mall banner parsed by Gson from the named JSON keys, and picks its cover image.
 */
package com.syvonor.locksmith.ui.mall

import com.google.gson.annotations.SerializedName

/**
 * cover() looks only at the first entry of images, so a blank first entry gives null even when
 * later entries are usable.
 */
data class MallBanner(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("image_json") val imageJson: String? = null,
    @SerializedName("images") val images: List<String> = emptyList(),
    @SerializedName("link") val link: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0,
    @SerializedName("status") val status: Int = 0,
) {
    /** 取首图作封面；没有或为空白时返回 null */
    fun cover(): String? = images.firstOrNull()?.takeIf { it.isNotBlank() }
}
