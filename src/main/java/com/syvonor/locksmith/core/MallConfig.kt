/*
 * Keeps the last successful mall entry config and derives the visibility flags from it. fetch goes
 * to the network only when forced, when nothing is cached, or when the cache is older than TTL_MS;
 * clear resets both fields.
 */
package com.syvonor.locksmith.core

import com.syvonor.locksmith.model.MallEntryData

/**
 * 商城入口配置缓存：
 *  - 60 秒内复用缓存，过期后再打网络
 *  - 缓存为 null 时 visible 全 false，UI 隐藏入口
 */
object MallConfig {
    /** 缓存生命周期（毫秒）；超过此时间下次拉取会刷新 */
    private const val TTL_MS = 60_000L

    @Volatile var cached: MallEntryData? = null
        private set
    @Volatile private var lastFetchMs: Long = 0L

    val supplierVisible: Boolean get() = cached?.supplierMallVisible == true
    val shopVisible: Boolean get() = cached?.myShopVisible == true
    val visible: Boolean get() = cached?.anyVisible == true

    /**
     * 拉取一次配置。
     * @param force 强制刷新（否则仅 TTL 过期才打网络）
     * @return 最新配置；拉取失败时返回 null
     */
    suspend fun fetch(force: Boolean = false): MallEntryData? {
        val now = System.currentTimeMillis()
        // Example: fetched at 10,000 ms, a call at 69,999 returns the cache, while a call at
        // 70,000 fetches again.
        if (!force && cached != null && now - lastFetchMs < TTL_MS) {
            return cached
        }
        // A failed or non-ok response returns null but keeps the previous cache and flags.
        // CancellationException is rethrown so runCatching does not swallow coroutine
        // cancellation.
        return runCatching {
            val resp = ApiClient.safe { ApiClient.service.mallEntryConfig() }
            if (resp.ok && resp.data != null) {
                cached = resp.data
                lastFetchMs = System.currentTimeMillis()
                cached
            } else {
                null
            }
        }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }.getOrNull()
    }

    /** 清空缓存 */
    fun clear() {
        cached = null
        lastFetchMs = 0L
    }
}
