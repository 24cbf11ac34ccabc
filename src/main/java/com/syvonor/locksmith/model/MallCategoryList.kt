/*
 * Wraps the JSON "list" array of MallCategory entries, with an empty list when the key is absent.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class MallCategoryList(
    @SerializedName("list") val list: List<MallCategory> = emptyList(),
)
