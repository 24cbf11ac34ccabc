/*
 * Wraps the banner array found under the JSON key list.
 */
package com.syvonor.locksmith.ui.mall

import com.google.gson.annotations.SerializedName

data class MallBannerList(
    @SerializedName("list") val list: List<MallBanner> = emptyList(),
)
