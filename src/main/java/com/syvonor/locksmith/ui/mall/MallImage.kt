package com.syvonor.locksmith.ui.mall

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.Session

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 商城图片加载。
 *
 * 用 OkHttpClient + Authorization 异步拉 bytes → BitmapFactory → ImageView。
 * URL 若是相对路径则补当前 baseUrl origin；不属于 baseUrl origin 的 URL 不加载。
 * 失败/空白时保留占位图。
 */
object MallImage {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    private val main = Handler(Looper.getMainLooper())

    /** 当前 baseUrl 的 origin（去尾斜杠），用于把相对路径补成绝对 URL。 */
    private fun origin(): String = Session.baseUrl.trimEnd('/')

    private fun resolve(url: String?): String? {
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return null
        // Protocol-relative "//x" would otherwise pass the "/" check below.
        if (u.startsWith("//")) return null
        val base = origin()
        if (u.startsWith("/")) return "$base$u"
        return u.takeIf { it == base || it.startsWith("$base/") }
    }

    /** 给 ImageView 设兜底占位；load 成功后会覆盖。 */
    fun placeholder(iv: ImageView) {
        iv.setImageResource(R.drawable.ic_mall_goods_placeholder)
    }

    /**
     * 加载图片。raw 为原始 URL（可能相对/绝对），优先使用；
     * raw 无法解析时改用 fallback。
     */
    fun load(iv: ImageView, raw: String?, fallback: String? = null) {
        // Reset first, so a reused view never keeps an older image, nor takes a late one, when
        // nothing resolves.
        placeholder(iv)
        iv.tag = null
        val url = resolve(raw) ?: resolve(fallback) ?: return
        // The tag holds the latest requested URL. Late results for other URLs are dropped.
        iv.tag = url
        Thread {
            try {
                // With no token, the header is sent empty.
                val auth = Session.token?.let { "Bearer $it" } ?: ""
                val req = Request.Builder()
                    .url(url)
                    .header("Authorization", auth)
                    .get()
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@Thread
                    val bytes = resp.body?.bytes() ?: return@Thread
                    // Undecodable bytes give null, which leaves the placeholder.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bmp ->
                        main.post {
                            // 防止异步回来时 ImageView 已被复用给别的条目
                            if (iv.tag == url) iv.setImageBitmap(bmp)
                        }
                    }
                }
            } catch (_: Throwable) {
                // 网络失败静默，保留占位
            }
        }.start()
    }
}
