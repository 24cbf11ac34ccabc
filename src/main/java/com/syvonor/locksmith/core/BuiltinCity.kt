/*
 * A city that Gson reads from the short JSON keys c and n, plus its district list.
 */
package com.syvonor.locksmith.core

import com.google.gson.annotations.SerializedName

internal data class BuiltinCity(
    @SerializedName("c") val code: String? = null,
    @SerializedName("n") val name: String? = null,
    @SerializedName("districts") val districts: List<BuiltinDistrict> = emptyList(),
)
