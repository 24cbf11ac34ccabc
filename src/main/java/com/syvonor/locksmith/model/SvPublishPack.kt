/*
 * Gson model of one publish item, with its text, media links and metadata, plus a derived copyText
 * that joins the trimmed script and its hashtags.
 */
package com.syvonor.locksmith.model

import com.google.gson.annotations.SerializedName

data class SvPublishPack(
    @SerializedName("publish_id") val publishId: Long = 0,
    @SerializedName("platform") val platform: String? = null,
    @SerializedName("scheduled_at") val scheduledAt: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("script") val script: String? = null,
    @SerializedName("lockid") val lockid: String? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("duration_ms") val durationMs: Int = 0,
    @SerializedName("bytes") val bytes: Long = 0,
    @SerializedName("hashtags") val hashtags: List<String>? = null,
    @SerializedName("ai_label") val aiLabel: Int = 0,
) {
    /** 文案 + 非空话题标签（换行分隔） */
    val copyText: String
        get() {
            val lines = StringBuilder()
            lines.append(script?.trim().orEmpty())
            // Blank tags are dropped and the rest are joined with spaces, so ["#a", " ", "#b"]
            // gives "#a #b".
            val tags = hashtags.orEmpty().filter { it.isNotBlank() }.joinToString(" ")
            // The newline is added only when a tag remains, so a script without tags has no
            // trailing line break. A null script with tags gives "\n#a #b".
            if (tags.isNotEmpty()) lines.append("\n").append(tags)
            return lines.toString()
        }
}
