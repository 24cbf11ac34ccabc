/*
 * Downloads server media into the app's private storage. authedUrl joins Session.baseUrl, a
 * root-relative path and the session token; downloadVideo reuses a non-empty file it already has,
 * or streams the response into a .part file with percent progress and renames it into place.
 * Errors during the request give null.
 */
package com.syvonor.locksmith.core

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** 服务器媒体（视频）下载到 App 私有目录。 */
object SvMedia {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    fun authedUrl(path: String?): String? {
        val p = path?.trim().orEmpty()
        if (p.isEmpty() || !p.startsWith("/")) return null
        val base = Session.baseUrl.trimEnd('/')
        val tk = Session.token ?: return null
        return base + p + (if (p.contains("?")) "&" else "?") + "token=" + tk
    }

    /** 下载 path 对应媒体到 filesDir/sv_videos（先写 .part 再改名，已有且非空直接返回）失败返回 null。 */
    fun downloadVideo(context: Context, path: String?, onProgress: ((Int) -> Unit)? = null): File? {
        val url = authedUrl(path) ?: return null
        val dir = File(context.filesDir, "sv_videos").apply { runCatching { mkdirs() } }
        // The non-null assertion holds because authedUrl returns null for a null path.
        val name = path!!.substringAfterLast('/').ifEmpty { "video.mp4" }
        val final = File(dir, name)
        if (final.exists() && final.length() > 0) { onProgress?.invoke(100); return final }
        return runCatching {
            val tk = Session.token
            val req = Request.Builder().url(url)
                .header("Authorization", if (tk == null) "" else "Bearer $tk").get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                val total = body.contentLength()
                val tmp = File(dir, "$name.part")
                var got = 0L
                FileOutputStream(tmp).use { out ->
                    body.byteStream().use { inp ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = inp.read(buf); if (n <= 0) break
                            out.write(buf, 0, n); got += n
                            // Progress is reported only when the length is known: 30 of 120 bytes
                            // gives 25.
                            if (total > 0) onProgress?.invoke(((got * 100) / total).toInt().coerceIn(0, 100))
                        }
                    }
                }
                // With an unknown length, a single 100 is sent once the stream ends.
                if (total <= 0) onProgress?.invoke(100)
                if (tmp.length() <= 0) { runCatching { tmp.delete() }; return null }
                runCatching { if (final.exists()) final.delete() }
                // If the rename fails, the .part file itself is returned.
                if (tmp.renameTo(final)) final else tmp
            }
        }.getOrNull()
    }
}
