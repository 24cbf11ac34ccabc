/*
 * Holds one mall category as read from JSON, mapping the snake_case "sort_order" key to sortOrder;
 * absent keys leave id and sortOrder at 0 and the text fields null.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class MallCategory(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("name") val name: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("sort_order") val sortOrder: Int = 0,
)
