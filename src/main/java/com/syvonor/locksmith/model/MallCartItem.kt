package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * 进货单（购物车）条目。id is the cart line id, not the product id; amount is the server's
 * line subtotal.
 */
data class MallCartItem(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("name") val name: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("quantity") val quantity: Int = 1,
    @SerializedName("stock") val stock: Int = 0,
    @SerializedName("amount") val amount: Double = 0.0,
)
