/*
 * Stores each vendor's push token in private shared preferences under the key prefix plus the
 * vendor code, then sends it to the server through ApiClient on an IO coroutine. reportToken saves
 * the token before sending it, so a failed or rejected send leaves the token stored. retryReport
 * resends every stored non-empty token, but only while Session reports a logged-in user. Send
 * results are only logged, and send itself never retries.
 */
package com.syvonor.locksmith.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 厂商推送（华为/小米/OPPO/vivo/荣耀）Token 管理与上报。
 *
 * 拿到 token 后立即本地持久化，并 best-effort 上报服务端；登录后由 [retryReport] 重发已持久化的 token。
 */
object VendorPush {

    private const val TAG = "VendorPush"
    private const val PREFS = "locksmith_push"
    private const val KEY_PREFIX = "token_"

    /** 厂商枚举，code 为上报时使用的 vendor 取值。 */
    enum class Vendor(val code: String) {
        HUAWEI("huawei"),
        XIAOMI("xiaomi"),
        OPPO("oppo"),
        VIVO("vivo"),
        HONOR("honor");

        companion object {
            /** 按 ROM 厂商名猜测当前机型的厂商，无法识别时返回 null。 */
            fun fromRom(): Vendor? {
                // A null manufacturer becomes an empty string, which matches no branch and gives
                // null. The checks test substrings and the first match wins, so "OnePlus"
                // lowercases to "oneplus" and maps to OPPO.
                val m = Build.MANUFACTURER?.lowercase() ?: ""
                return when {
                    "honor" in m -> HONOR
                    "huawei" in m -> HUAWEI
                    "xiaomi" in m || "redmi" in m -> XIAOMI
                    "oppo" in m || "oneplus" in m || "realme" in m -> OPPO
                    "vivo" in m || "iqoo" in m -> VIVO
                    else -> null
                }
            }
        }
    }

    /**
     * 持久化 token 并立即 best-effort 上报服务端。
     */
    fun reportToken(context: Context, vendor: Vendor, token: String) {
        // The key is, for example, "token_vivo"; a later token for the same vendor overwrites it,
        // and apply writes asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PREFIX + vendor.code, token).apply()
        send(vendor.code, token)
    }

    /**
     * 已登录时重发已持久化的全部非空 token。
     */
    fun retryReport(context: Context) {
        if (!Session.isLoggedIn) return
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        for (v in Vendor.entries) {
            // A missing or empty stored value skips that vendor instead of sending a blank token.
            val token = sp.getString(KEY_PREFIX + v.code, null)?.takeIf { it.isNotEmpty() } ?: continue
            send(v.code, token)
        }
    }

    private fun send(vendor: String, token: String) {
        // Each call makes a new scope not tied to any lifecycle, so the caller returns at once and
        // the outcome is known only from the log.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = ApiClient.service.registerPushToken(
                    mapOf("vendor" to vendor, "token" to token),
                )
                // A rejected response is not retried here; the stored token stays available for
                // retryReport.
                if (resp.ok) {
                    Log.i(TAG, "push token reported ok: $vendor")
                } else {
                    Log.w(TAG, "push token report rejected: $vendor code=${resp.code} msg=${resp.message}")
                }
            } catch (e: Throwable) {
                // 本地已存，可由 retryReport 重发。
                Log.e(TAG, "push token report failed: $vendor", e)
            }
        }
    }
}
