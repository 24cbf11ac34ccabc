/*
 * Wraps the integer push switch, which defaults to 1 (on).
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

/** 消息推送开关。 */
data class SvPushState(
    @SerializedName("enabled") val enabled: Int = 1,
) {
    /**
     * Any nonzero value counts as on, not only 1.
     */
    val isOn: Boolean get() = enabled != 0
}
