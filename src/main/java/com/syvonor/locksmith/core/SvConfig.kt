/*
 * Tracks whether the short-video feature is available and caches a completed server answer for one
 * minute. fetch calls the service and sets ON for code 0. It sets DISABLED only when
 * isExplicitDisabled matches and leaves state unchanged for any other code. clear resets both
 * fields, so the next fetch goes to the server.
 */
package com.syvonor.locksmith.core

/**
 * 短视频可用性（SV）状态。
 *
 * 只在得到【明确】服务端拒绝时把 [state] 置为 [State.DISABLED]；返回 0 时置为 [State.ON]；
 * 网络异常等失败不改变 [state]。
 */
object SvConfig {

    enum class State { UNKNOWN, ON, DISABLED }

    /** 拉取结果的缓存时长（毫秒）。 */
    private const val TTL_MS = 60_000L

    @Volatile
    private var lastFetchMs: Long = 0L

    @Volatile
    var state: State = State.UNKNOWN
        private set

    val enabled: Boolean get() = state == State.ON

    /** 返回当前是否可用（ON）。网络异常不切 state、不入冷却。 */
    suspend fun fetch(force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // Within the TTL no call is made. For example, after a fetch at t=10_000 ms, a call at
        // t=50_000 returns the cached state. A lastFetchMs of 0 always forces a request.
        if (!force && lastFetchMs > 0L && now - lastFetchMs < TTL_MS) return state == State.ON
        try {
            val resp = ApiClient.service.svToday()
            if (resp.code == 0) {
                state = State.ON
            } else if (isExplicitDisabled(resp.code, resp.message)) {
                // 只在得到【明确】拒绝才置 DISABLED。
                state = State.DISABLED
            }
            // 其余非 0 返回码不动 state。
            lastFetchMs = System.currentTimeMillis()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being swallowed by the
            // Throwable catch below.
            throw e
        } catch (_: Throwable) {
            // 网络异常/超时：不切 state、不入冷却。
        }
        return state == State.ON
    }

    /** 入口行是否展示。仅 DISABLED 隐藏；UNKNOWN/ON 一律可见。 */
    fun rowVisible(): Boolean = state != State.DISABLED

    /** 判定是否为【明确】的服务端 SV 未开启（错误码或关键字）。 */
    private fun isExplicitDisabled(code: Int, message: String?): Boolean {
        if (code == 5031) return true
        val m = message ?: ""
        val low = m.lowercase()
        if (low.contains("sv_disabled")) return true
        if (m.contains("短视频") && (m.contains("未开启") || m.contains("未开通"))) return true
        if (code == 503 || code == 403 || code == 404) {
            if (m.contains("暂未开启") || m.contains("未开启") || m.contains("未开通")) return true
        }
        return false
    }

    /** 重置状态与上次拉取时间。 */
    fun clear() {
        state = State.UNKNOWN
        lastFetchMs = 0L
    }
}
