package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 素材库返回：profile + 图片/音频 */
data class SvMaterialData(
    @SerializedName("profile") val profile: SvProfile? = null,
    @SerializedName("images") val images: List<SvAsset>? = null,
    @SerializedName("audios") val audios: List<SvAsset>? = null,
)
