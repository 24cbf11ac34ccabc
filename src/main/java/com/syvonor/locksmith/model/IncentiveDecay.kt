/*
 * Maps a JSON table of decay percentages keyed by year offset, which may use either offset-named
 * or y-named keys, and resolves each offset to a single percentage.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class IncentiveDecay(
    @SerializedName("offset0") val offset0: Int? = null,
    @SerializedName("offset1") val offset1: Int? = null,
    @SerializedName("offset2") val offset2: Int? = null,
    @SerializedName("offset3") val offset3: Int? = null,
    @SerializedName("offset4") val offset4: Int? = null,
    @SerializedName("offset5") val offset5: Int? = null,
    @SerializedName("offset6_plus") val offset6Plus: Int? = null,
    @SerializedName("y1") val y1: Int? = null,
    @SerializedName("y2") val y2: Int? = null,
    @SerializedName("y3") val y3: Int? = null,
    @SerializedName("y4") val y4: Int? = null,
    @SerializedName("y5") val y5: Int? = null,
    @SerializedName("y6_plus") val y6Plus: Int? = null
) {
    /**
     * Each getter prefers the offset key, then the matching y key, then a fixed default; offset 0
     * also falls back on y1, so JSON holding only y1 = 90 gives 90 for offsets 0 and 1.
     */
    val offset0Percent: Int get() = offset0 ?: y1 ?: 100
    val offset1Percent: Int get() = offset1 ?: y1 ?: 100
    val offset2Percent: Int get() = offset2 ?: y2 ?: 80
    val offset3Percent: Int get() = offset3 ?: y3 ?: 60
    val offset4Percent: Int get() = offset4 ?: y4 ?: 40
    /**
     * With no keys at all the offsets 0 to 6+ resolve to 100, 100, 80, 60, 40, 30, 30.
     */
    val offset5Percent: Int get() = offset5 ?: y5 ?: 30
    val offset6PlusPercent: Int get() = offset6Plus ?: y6Plus ?: 30
}
