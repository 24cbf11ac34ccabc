/*
 * Keeps login credentials, profile fields and order-taking settings in one private
 * SharedPreferences file. Each property reads from that file on every get and writes
 * asynchronously with apply on every set. init must run before any property is used, because sp
 * and appContext are lateinit and throw until they are assigned. saveLogin and logout group the
 * credential writes. Derived values such as canRing, isLoggedIn and the profileCompleted default
 * are computed from stored values at read time.
 */
package com.syvonor.locksmith.core

import android.content.Context
import android.content.SharedPreferences

object Session {
    private const val PREFS = "locksmith_prefs"
    private const val KEY_TOKEN = "token"
    private const val KEY_LOCKSMITH_ID = "locksmith_id"
    private const val KEY_NAME = "name"
    private const val KEY_PHONE = "phone"
    private const val KEY_STATUS = "status"
    private const val KEY_ACCEPT = "accept_orders"
    private const val KEY_WORK_STATUS = "work_status"   // 接单状态，默认 online
    private const val KEY_RADIUS = "radius_km"
    private const val KEY_RADIUS_CONFIGURED = "radius_configured"
    private const val KEY_TTS = "tts_enabled"
    private const val KEY_KEEPALIVE_TIP_SHOWN = "keepalive_tip_shown"
    private const val KEY_FSI_GATE_TIP_SHOWN = "fsi_gate_tip_shown"
    private const val KEY_PROFILE_DONE = "profile_completed"
    // 默认服务地址；修改后的地址持久化于 KEY_BASE_URL。
    const val DEFAULT_BASE_URL = "https://api.example"
    private const val KEY_BASE_URL = "base_url"

    private lateinit var sp: SharedPreferences

    /** Application Context。 */
    lateinit var appContext: Context
        private set

    /**
     * Stores the application context instead of the caller's, so an Activity passed in is not held
     * by this singleton.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    var baseUrl: String
        get() = sp.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) = sp.edit().putString(KEY_BASE_URL, value).apply()

    /**
     * Setting null stores a null string, which SharedPreferences treats as removing the key, so
     * isLoggedIn turns false.
     */
    var token: String?
        get() = sp.getString(KEY_TOKEN, null)
        set(value) = sp.edit().putString(KEY_TOKEN, value).apply()

    /**
     * 0 stands for no id; saveLogin writes 0 when no id is given, and logout writes 0 as well.
     */
    var locksmithId: Long
        get() = sp.getLong(KEY_LOCKSMITH_ID, 0L)
        set(value) = sp.edit().putLong(KEY_LOCKSMITH_ID, value).apply()

    var name: String
        get() = sp.getString(KEY_NAME, "") ?: ""
        set(value) = sp.edit().putString(KEY_NAME, value).apply()

    var phone: String
        get() = sp.getString(KEY_PHONE, "") ?: ""
        set(value) = sp.edit().putString(KEY_PHONE, value).apply()

    var status: String
        get() = sp.getString(KEY_STATUS, "") ?: ""
        set(value) = sp.edit().putString(KEY_STATUS, value).apply()

    /**
     * Defaults to true when never stored, so a fresh install can ring as long as workStatus is
     * online.
     */
    var acceptOrders: Boolean
        get() = sp.getBoolean(KEY_ACCEPT, true)
        set(value) = sp.edit().putBoolean(KEY_ACCEPT, value).apply()

    /** 接单状态，默认 online；仅 online 时可响铃（见 canRing）。 */
    var workStatus: String
        get() = sp.getString(KEY_WORK_STATUS, "online") ?: "online"
        set(value) = sp.edit().putString(KEY_WORK_STATUS, value).apply()

    /** 接单半径（公里）。默认 30，取值 1–50。 */
    var radiusKm: Int
        get() = sp.getInt(KEY_RADIUS, 30)
        set(value) = sp.edit().putInt(KEY_RADIUS, value.coerceIn(1, 50)).apply()

    /** 半径向导是否已走过。 */
    var radiusConfigured: Boolean
        get() = sp.getBoolean(KEY_RADIUS_CONFIGURED, false)
        set(value) = sp.edit().putBoolean(KEY_RADIUS_CONFIGURED, value).apply()

    /** 设置开关：接单时语音播报。默认开。 */
    var ttsEnabled: Boolean
        get() = sp.getBoolean(KEY_TTS, true)
        set(value) = sp.edit().putBoolean(KEY_TTS, value).apply()

    /** 保活引导说明页是否已弹过。 */
    var keepaliveTipShown: Boolean
        get() = sp.getBoolean(KEY_KEEPALIVE_TIP_SHOWN, false)
        set(value) = sp.edit().putBoolean(KEY_KEEPALIVE_TIP_SHOWN, value).apply()

    /** FSI 闸门说明页是否已弹过。 */
    var fsiGateTipShown: Boolean
        get() = sp.getBoolean(KEY_FSI_GATE_TIP_SHOWN, false)
        set(value) = sp.edit().putBoolean(KEY_FSI_GATE_TIP_SHOWN, value).apply()

    /** 是否已完善资料。未存储时默认沿用登录状态。 */
    var profileCompleted: Boolean
        get() = sp.getBoolean(KEY_PROFILE_DONE, isLoggedIn)
        set(value) = sp.edit().putBoolean(KEY_PROFILE_DONE, value).apply()

    /** 接单开关打开且状态为 online 时才响铃。 */
    val canRing: Boolean
        get() = acceptOrders && workStatus == "online"

    /**
     * Only a non-null, non-empty token counts. profileCompleted falls back to this value when its
     * key is absent, so once logout removes that key it reads false.
     */
    val isLoggedIn: Boolean
        get() = !token.isNullOrEmpty()

    /**
     * Each nullable argument falls back to a blank default. acceptOrders treats any non-zero or
     * missing value as on: 0 gives false, 2 gives true and null gives true.
     */
    fun saveLogin(token: String, id: Long?, name: String?, phone: String?, status: String?, acceptOrders: Int?,
                  profileCompleted: Int? = null) {
        this.token = token
        this.locksmithId = id ?: 0L
        this.name = name ?: ""
        this.phone = phone ?: ""
        this.status = status ?: ""
        this.acceptOrders = (acceptOrders ?: 1) != 0
        // 仅在传入时写入，否则保留已存的值。
        if (profileCompleted != null) this.profileCompleted = (profileCompleted != 0)
    }

    /**
     * Name, phone, status, acceptOrders and the other settings stay stored; only the token, the id
     * and the profile flag are reset.
     */
    fun logout() {
        token = null
        locksmithId = 0L
        // 清凭证但保留地址；资料完成标记一并清除。
        sp.edit().remove(KEY_PROFILE_DONE).apply()
    }
}
