package com.syvonor.locksmith.ui.mall

import com.google.gson.annotations.SerializedName

/** 规格组：如 {name:"尺寸", options:["200mm","300mm"]}。 */
data class MallSpec(
    @SerializedName("name") val name: String? = null,
    @SerializedName("options") val options: List<String> = emptyList()
)
