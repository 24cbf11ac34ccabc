/*
 * Gson model of one uploaded lock video, with its size, duration, review status, OCR verdict, hits
 * and reject reason. getStatusText turns the status code into display text.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class Sv2LockVideo(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("url") val url: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("width") val width: Int = 0,
    @SerializedName("height") val height: Int = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("ocr_verdict") val ocrVerdict: String? = null,
    @SerializedName("reject_reason") val rejectReason: String? = null,
    @SerializedName("hits") val hits: List<String>? = null,
    @SerializedName("created_at") val createdAt: String? = null,
) {
    /**
     * Three known codes map to fixed Chinese labels. Any other code is returned unchanged, so "x"
     * stays "x", and a null status shows "-".
     */
    fun getStatusText(): String = when (status) {
        "approved"        -> "已通过（可合成）"
        "pending_review"  -> "待平台审核"
        "rejected"        -> "未通过"
        else              -> status ?: "-"
    }
}
