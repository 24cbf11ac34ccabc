/*
 * Carries two integer entry flags; MallEntryData treats only the value 1 as visible.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class MallEntries(
    @SerializedName("supplier_mall") val supplierMall: Int = 0,
    @SerializedName("my_shop") val myShop: Int = 0,
)
