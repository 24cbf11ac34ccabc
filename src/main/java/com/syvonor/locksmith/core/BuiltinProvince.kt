/*
 * A province that Gson parses: keys c and n give its code and name, and cities holds its cities.
 */
package com.syvonor.locksmith.core

import com.google.gson.annotations.SerializedName

internal data class BuiltinProvince(
    @SerializedName("c") val code: String? = null,
    @SerializedName("n") val name: String? = null,
    @SerializedName("cities") val cities: List<BuiltinCity> = emptyList(),
)
