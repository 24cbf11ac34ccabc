package com.syvonor.locksmith.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * 商城商品（列表项与详情共用）。specs is kept as raw JSON; the detail page parses it into
 * MallSpec groups only when it is a JSON array.
 */
data class MallProduct(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("name") val name: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("stock") val stock: Int = 0,
    @SerializedName("sales") val sales: Int = 0,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("brand") val brand: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("specs") val specs: JsonElement? = null,
)
