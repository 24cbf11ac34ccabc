/*
 * Wraps the JSON "list" array of MallCartItem entries, with an empty list when the key is absent.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class MallCartList(
    @SerializedName("list") val list: List<MallCartItem> = emptyList(),
)
