/*
 * Holds Gson-parsed payment qualification data, one property per @SerializedName key.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/**
 * Keys absent from the JSON keep the defaults: null strings and empty lists.
 */
data class PayQualificationData(
    @SerializedName("qualificationStatus")
    val qualificationStatus: String? = null,

    @SerializedName("channels")
    val channels: List<ChannelItem> = emptyList(),

    @SerializedName("currentMode")
    val currentMode: String? = null,

    @SerializedName("lines")
    val lines: List<String> = emptyList()
)
