/*
 * The root that holds the provinces list; each province holds cities, and each city holds
 * districts.
 */
package com.syvonor.locksmith.core

import com.google.gson.annotations.SerializedName

internal data class BuiltinRoot(
    @SerializedName("provinces") val provinces: List<BuiltinProvince> = emptyList(),
)
