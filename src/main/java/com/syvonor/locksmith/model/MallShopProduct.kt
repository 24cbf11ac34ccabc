/*
 * Gson model of a shop product with snake_case JSON keys mapped to camelCase properties, plus two
 * derived flags for display.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class MallShopProduct(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("name") val name: String? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("stock") val stock: Int = 0,
    @SerializedName("sales") val sales: Int = 0,
    @SerializedName("status") val status: Int = 0,
    @SerializedName("price_status") val priceStatus: Int = 0,
    @SerializedName("pending_price") val pendingPrice: Int = 0,
    @SerializedName("sync_source") val syncSource: String? = null,
    @SerializedName("unit") val unit: String? = null,
    @SerializedName("brand") val brand: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
) {
    /**
     * A status-1 product priced 0.0 is not on sale.
     */
    val onSale: Boolean get() = status == 1 && price > 0
    /**
     * A price of 0.0 counts as pending even when pending_price is 0, so this flag and onSale are
     * never both true.
     */
    val pendingPriceFlag: Boolean get() = pendingPrice == 1 || price <= 0
}
