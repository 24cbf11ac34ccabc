/*
 * One page of after-sale records, with its page number and total count.
 */
package com.syvonor.locksmith.ui.mall

import com.google.gson.annotations.SerializedName

data class MallAfterSaleList(
    @SerializedName("list") val list: List<MallAfterSale> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("total") val total: Int = 0
)
