/*
 * Keeps one process-wide copy of the user's current district and pushes each change to registered
 * listeners on the main thread. The copy is replaced by an accepted location report, a server
 * fetch, or a manual confirmation, and every successful path stores the value before posting it.
 * Picker lists come first from a bundled JSON table and fall back to the API only when the table
 * gives nothing. Relocation sends a location report, waits, then fetches the district from the
 * server.
 */
package com.syvonor.locksmith.core

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.syvonor.locksmith.model.DistrictData
import com.syvonor.locksmith.model.DistrictItem
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay

/** 区划 repo：定位上报后自动更新 + 手动纠正 + 行政区联动读取 */
object DistrictRepo {

    /**
     * Volatile makes a write visible to readers on any thread; there is no lock, so the last
     * concurrent writer wins.
     */
    @Volatile
    private var cachedDistrict: DistrictData? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list lets callers register or unregister while notify is iterating, without
     * a concurrent-modification error.
     */
    private val listeners = CopyOnWriteArrayList<(DistrictData) -> Unit>()

    /** 注册区划变化回调（回调在主线程执行） */
    fun register(listener: (DistrictData) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Removal matches by lambda equality, so the caller must pass the same instance it registered.
     */
    fun unregister(listener: (DistrictData) -> Unit) {
        listeners.remove(listener)
    }

    /** 当前已知的区划数据 */
    val cached: DistrictData? get() = cachedDistrict

    /** 用上报结果更新缓存（需有区划或 adcode） */
    fun updateFromReport(d: DistrictData) {
        // For example, with hasDistrict false and adcode "", the report is dropped and neither the
        // cache nor any listener changes.
        if (d.hasDistrict || !d.adcode.isNullOrBlank()) {
            cachedDistrict = d
            notify(d)
        }
    }

    /** 拉取服务器记录的当前区划，未登录时返回 null */
    suspend fun fetchMyDistrict(): DistrictData? {
        if (!Session.isLoggedIn) return null
        val resp = ApiClient.safe { ApiClient.service.myDistrict() }
        if (resp.ok && resp.data != null) {
            cachedDistrict = resp.data
            notify(resp.data)
            return resp.data
        }
        return null
    }

    /** 手动确认/纠正区划（三级行政区） */
    suspend fun confirmDistrict(
        province: String?,
        city: String?,
        district: String?,
        adcode: String?
    ): DistrictData? {
        // Null parts are sent as empty strings, so the map always carries all four keys.
        val resp = ApiClient.safe {
            ApiClient.service.confirmDistrict(mapOf(
                "province" to province.orEmpty(),
                "city" to city.orEmpty(),
                "district" to district.orEmpty(),
                "adcode" to (adcode ?: "")
            ))
        }
        if (resp.ok && resp.data != null) {
            cachedDistrict = resp.data
            notify(resp.data)
            return resp.data
        }
        return null
    }

    /** 行政区联动读取：优先使用内置数据，无结果时再请求接口 */
    suspend fun districts(level: Int, parent: String?): List<DistrictItem> {
        val builtin = builtinDistricts(level, parent)
        // An unknown parent or unsupported level also gives an empty list and falls through to the
        // network.
        if (builtin.isNotEmpty()) return builtin
        val resp = ApiClient.safe { ApiClient.service.districts(level, parent.orEmpty()) }
        return if (resp.ok && resp.data != null) resp.data else emptyList()
    }

    @Volatile
    private var builtinProvinces: List<BuiltinProvince>? = null
    private val gson = Gson()

    /** 读取 assets 中的内置区划表，读取结果会被缓存 */
    private fun loadBuiltin(): List<BuiltinProvince>? {
        // A failed read leaves the field null, so the next call tries the asset again.
        if (builtinProvinces != null) return builtinProvinces
        try {
            val json = Session.appContext.assets.open("districts.json")
                .bufferedReader().use { it.readText() }
            val root = gson.fromJson(json, BuiltinRoot::class.java)
            builtinProvinces = root.provinces
        } catch (_: Throwable) {}
        return builtinProvinces
    }

    private fun builtinDistricts(level: Int, parent: String?): List<DistrictItem> {
        val provinces = loadBuiltin() ?: return emptyList()
        return try {
            when (level) {
                // Level 1 ignores parent, level 2 matches a province code, and level 3 searches
                // the cities of every province.
                1 -> provinces.map { DistrictItem(code = it.code, name = it.name) }
                2 -> provinces.find { it.code == parent }
                    ?.cities?.map { DistrictItem(code = it.code, name = it.name) }
                    ?: emptyList()
                3 -> provinces.flatMap { it.cities }
                    .find { it.code == parent }
                    ?.districts?.map { DistrictItem(code = it.code, name = it.name) }
                    ?: emptyList()
                else -> emptyList()
            }
        } catch (_: Throwable) { emptyList() }
    }

    /** 重新定位：请求定位并上报，等待 1.2 秒后拉取区划 */
    suspend fun relocateAndFetch(activity: Activity?): DistrictData? {
        LocationReporter.requestAndReport(activity)
        // The wait is a fixed 1200 ms, and nothing checks that the report has finished.
        delay(1200)
        return fetchMyDistrict()
    }

    private fun notify(d: DistrictData) {
        mainHandler.post {
            // runCatching stops one throwing listener from keeping the rest from running.
            listeners.forEach { runCatching { it(d) } }
        }
    }
}
