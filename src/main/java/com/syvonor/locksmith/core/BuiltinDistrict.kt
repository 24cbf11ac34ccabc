/*
 * The leaf district entry; Gson maps the JSON keys c and n to code and name.
 */
package com.syvonor.locksmith.core

import com.google.gson.annotations.SerializedName

internal data class BuiltinDistrict(
    @SerializedName("c") val code: String? = null,
    @SerializedName("n") val name: String? = null,
)
