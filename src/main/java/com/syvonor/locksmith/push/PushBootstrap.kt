/*
 * Detects the phone maker's push SDK for the current ROM and starts it, first fetching credentials
 * from the backend for vendors that need them. refreshAndInit checks login and a 30s throttle. For
 * Xiaomi and OPPO it then fetches push-config on an IO coroutine and saves it to
 * SharedPreferences. Back on the main thread it either resets the retry state or schedules a
 * retry, then initVendor reads the cache back and calls the SDK. A failed fetch or
 * onRegisterFailure feeds scheduleRetry, which posts retryRunnable to call refreshAndInit again;
 * initFromCache skips the network entirely.
 */
package com.syvonor.locksmith.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.hihonor.push.sdk.HonorPushClient
import com.huawei.hms.push.HmsMessaging
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.Session
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.xiaomi.mipush.sdk.MiPushClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 推送 SDK 的统一启动入口，调用各厂商 SDK 的 init / register API：
 *   1. 小米 MiPush：[MiPushClient.registerPush]
 *   2. OPPO：[HeytapPushManager.init]
 *   3. vivo：[PushClient.getInstance(ctx).initialize()]
 *   4. 荣耀：[HonorPushClient.init]
 *   5. 华为：[HmsMessaging.setAutoInitEnabled]
 *
 * 小米 / OPPO 走运行时凭据，需要后端先下发；华为 / 荣耀 / vivo 不需要运行时下发。
 *
 * 节流：[refreshAndInit] 至少间隔 30s 才真发一次，避免短时间内连发两次拉 push-config。
 *
 * 失败重试：push-config 拉不到 / SDK register 异步报错都会排定重试
 * （最多 5 次，间隔 30s × 次数，上限 5min），push-config 拉取成功时重置计数。
 */
object PushBootstrap {
    private const val TAG = "PushBootstrap"
    /**
     * SharedPreferences file whose keys are "<code>_id", "<code>_key" and "<code>_secret", for
     * example "oppo_key".
     */
    private const val PREFS = "locksmith_push_cfg"

    /** 主线程 Handler，用于延迟重试。 */
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Counts retries scheduled since the last reset; it is set back to 0 by a successful fetch or
     * by the non-credential path, and scheduleRetry stops at 5.
     */
    private var retryCount = 0
    /**
     * Runs on the main looper and goes through refreshAndInit, so it is subject to the throttle;
     * if the user has logged out meanwhile, the pending retry does nothing.
     */
    private val retryRunnable = Runnable {
        if (Session.isLoggedIn) {
            Log.i(TAG, "retry push-config (count=$retryCount)")
            refreshAndInit(Session.appContext)
        }
    }

    /** 节流：上一次实际触发 [refreshAndInit] 时的 elapsedRealtime。 */
    private var lastRefreshMs = -THROTTLE_MS
    /**
     * Being a compile-time constant, it can be used in the initializer of lastRefreshMs above even
     * though it is declared later.
     */
    private const val THROTTLE_MS = 30_000L

    /** 厂商标识；无厂商推送的 ROM 返回 null。 */
    fun codeOf(v: RomVendor): String? = when (v) {
        // These codes serve both as the preference key prefix and as the argument sent to
        // pushConfig.
        RomVendor.XIAOMI -> "xiaomi"
        RomVendor.OPPO -> "oppo"
        RomVendor.VIVO -> "vivo"
        RomVendor.HONOR -> "honor"
        RomVendor.HUAWEI -> "huawei"
        // A null here makes refreshAndInit return right after it has stamped the throttle time.
        RomVendor.OTHER -> null
    }

    /** 需要运行时下发凭据的厂商（小米 / OPPO） */
    private fun needsCredential(v: RomVendor) = v == RomVendor.XIAOMI || v == RomVendor.OPPO

    /**
     * Xiaomi reads appId and appKey, while OPPO reads appKey and appSecret; any field may be null
     * when the backend omits it.
     */
    data class Cfg(val appId: String?, val appKey: String?, val appSecret: String?)

    /**
     * apply writes to disk later but updates the in-memory preferences at once, so the cached call
     * made by initVendor right afterwards sees the new values.
     */
    private fun save(context: Context, code: String, cfg: Cfg) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("${code}_id", cfg.appId)
            .putString("${code}_key", cfg.appKey)
            .putString("${code}_secret", cfg.appSecret).apply()
    }

    fun cached(context: Context, code: String): Cfg? {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = p.getString("${code}_id", null)
        val key = p.getString("${code}_key", null)
        val secret = p.getString("${code}_secret", null)
        // Returns null only when all three values are missing or empty; a partly filled set is
        // still returned, so initVendor checks the fields it needs itself.
        if (id.isNullOrEmpty() && key.isNullOrEmpty() && secret.isNullOrEmpty()) return null
        return Cfg(id, key, secret)
    }

    /** 只用本地缓存初始化推送 SDK，不联网。 */
    fun initFromCache(context: Context) = initVendor(context.applicationContext, RomGuide.vendor())

    /**
     * 注册入口。
     *
     * 流程：拉 push-config（仅鉴权后；小米 / OPPO 才需要）→ 初始化对应厂商 SDK。
     * 华为 / 荣耀 / vivo 不依赖后端凭据，直接初始化并补报历史队列。
     * 30s 内的连发触发会被节流掉。
     */
    fun refreshAndInit(context: Context) {
        // Returning before the throttle stamp means a logged-out call does not use up the 30s
        // window.
        if (!Session.isLoggedIn) return

        val now = SystemClock.elapsedRealtime()
        // Both the throttle stamp and elapsedRealtime count from boot; the stamp starts 30s before
        // boot, so the first call passes however soon after boot it comes. Retry delays start at
        // 30s, so the first retry lands exactly at the limit and passes.
        if (now - lastRefreshMs < THROTTLE_MS) {
            Log.i(TAG, "refreshAndInit throttled (skip)")
            return
        }
        // The stamp is set before the fetch result is known, so a second trigger while a fetch is
        // in flight is throttled.
        lastRefreshMs = now

        val ctx = context.applicationContext
        val vendor = RomGuide.vendor()
        val code = codeOf(vendor) ?: return

        // 小米 / OPPO：凭据靠后端；拉取失败走 scheduleRetry
        if (needsCredential(vendor)) {
            // Each call starts a new scope that is not tied to any lifecycle, and the network call
            // runs on IO.
            CoroutineScope(Dispatchers.IO).launch {
                val ok: Boolean = try {
                    val resp = ApiClient.service.pushConfig(code)
                    val data = resp.data
                    // Both the ok flag and non-null data are required; anything else counts as a
                    // failure, and previously cached credentials are left in place.
                    if (resp.ok && data != null) {
                        save(ctx, code, Cfg(data.appId, data.appKey, data.appSecret))
                        Log.i(TAG, "push-config($code) fetched")
                        true
                    } else {
                        Log.w(TAG, "push-config($code) empty/disabled: code=${resp.code} msg=${resp.message}")
                        false
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "push-config($code) fetch failed", t)
                    false
                }
                // Switches to main so that retryCount and retryHandler are touched on the same
                // thread as retryRunnable.
                withContext(Dispatchers.Main) {
                    if (ok) {
                        retryCount = 0
                        // Cancels any pending retry, since this fetch has succeeded.
                        retryHandler.removeCallbacks(retryRunnable)
                    } else {
                        scheduleRetry()
                    }
                    // Runs even after a failed fetch, using whatever the cache holds; with an
                    // empty cache, the Xiaomi or OPPO branch logs and returns.
                    initVendor(ctx, vendor)
                    // 补报历史队列
                    VendorPush.retryReport(ctx)
                }
            }
        } else {
            // HMS / 荣耀 / vivo：无需运行时凭据，直接初始化
            retryCount = 0
            retryHandler.removeCallbacks(retryRunnable)
            initVendor(ctx, vendor)
            VendorPush.retryReport(ctx)
        }
    }

    /**
     * 失败后排定下一次重试：延迟为 30s × 次数，上限 5min；
     * 累计 5 次后停止，等下一次触发再刷新。
     */
    internal fun scheduleRetry() {
        // Once 5 is reached, further calls here do nothing until a successful fetch or the
        // non-credential path resets the count.
        if (retryCount >= 5) {
            Log.w(TAG, "push-config retry exhausted (>=5), give up until next trigger")
            return
        }
        retryCount++
        val delay = minOf(30_000L * retryCount, 5 * 60 * 1000L)
        // For retryCount values 1 to 5 the delays are 30s, 60s, 90s, 120s and 150s; removing the
        // old callback first keeps at most one retry pending.
        retryHandler.removeCallbacks(retryRunnable)
        retryHandler.postDelayed(retryRunnable, delay)
        Log.i(TAG, "push-config retry #$retryCount scheduled in ${delay}ms")
    }

    /** 厂商 SDK 异步 register 失败时被回调。 */
    fun onRegisterFailure(vendorCode: String, detail: String) {
        Log.e(TAG, "push register failed: vendor=$vendorCode detail=$detail (retry scheduled)")
        // Shares the same 5-retry budget as fetch failures, and the retry re-fetches push-config
        // before registering again.
        scheduleRetry()
    }

    /** 按厂商读缓存凭据、调各自 SDK 的 init/register 入口。 */
    internal fun initVendor(context: Context, vendor: RomVendor) {
        when (vendor) {
            RomVendor.XIAOMI -> {
                val cfg = cached(context, "xiaomi")
                val appId = cfg?.appId
                val appKey = cfg?.appKey
                // Missing credentials return without scheduling a retry, so a later attempt
                // depends on the next refreshAndInit.
                if (cfg == null || appId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
                    Log.w(TAG, "Xiaomi push skipped: no runtime config (will retry on next trigger)")
                    return
                }
                // Catching Throwable keeps a failure inside one vendor's SDK from propagating to
                // the caller.
                try {
                    // 异步：结果在 MiPushReceiver.onReceiveRegisterResult 拿
                    MiPushClient.registerPush(context, appId, appKey)
                    Log.i(TAG, "MiPush registerPush requested (async; result via MiPushReceiver.onReceiveRegisterResult)")
                } catch (t: Throwable) {
                    Log.e(TAG, "MiPush init failed", t)
                }
            }
            RomVendor.OPPO -> {
                val cfg = cached(context, "oppo")
                val appKey = cfg?.appKey
                val secret = cfg?.appSecret
                if (cfg == null || appKey.isNullOrEmpty() || secret.isNullOrEmpty()) {
                    Log.w(TAG, "Oppo push skipped: no runtime config (will retry on next trigger)")
                    return
                }
                try {
                    // init is called before register, and register uses the same context.
                    HeytapPushManager.init(context, false)
                    HeytapPushManager.register(context, appKey, secret, object : ICallBackResultService {
                        override fun onRegister(code: Int, registerID: String, appKey: String, appSecret: String) {
                            Log.i(TAG, "Oppo onRegister code=$code")
                            // code=0 且 token 非空才上报
                            if (code == 0 && registerID.isNotEmpty()) {
                                VendorPush.reportToken(context, VendorPush.Vendor.OPPO, registerID)
                            } else {
                                Log.w(TAG, "Oppo onRegister code=$code (token empty, will retry)")
                            }
                        }
                        // Errors are logged only and are not passed to onRegisterFailure.
                        override fun onError(code: Int, msg: String, ext1: String, ext2: String) {
                            Log.e(TAG, "Oppo onError code=$code msg=$msg")
                        }
                        override fun onGetNotificationStatus(code: Int, status: Int) {}
                        override fun onGetPushStatus(code: Int, status: Int) {}
                        override fun onSetPushTime(code: Int, pushTime: String) {}
                        override fun onUnRegister(code: Int, msg: String, ext: String) {}
                    })
                } catch (t: Throwable) {
                    Log.e(TAG, "Oppo init failed", t)
                }
            }
            RomVendor.VIVO -> {
                try {
                    val config = PushConfig.Builder().agreePrivacyStatement(true).build()
                    // initialize takes the built config before turnOnPush is requested on the
                    // instance obtained from the same context.
                    PushClient.getInstance(context).initialize(config)
                    PushClient.getInstance(context).turnOnPush(object : IPushActionListener {
                        override fun onStateChanged(state: Int) {
                            Log.i(TAG, "Vivo push state=$state")
                        }
                    })
                    Log.i(TAG, "Vivo push initialized")
                } catch (t: Throwable) {
                    Log.e(TAG, "Vivo init failed", t)
                }
            }
            RomVendor.HONOR -> {
                try {
                    // init runs only when the support check passes; otherwise the branch just
                    // logs.
                    if (HonorPushClient.getInstance().checkSupportHonorPush(context)) {
                        HonorPushClient.getInstance().init(context, true)
                        Log.i(TAG, "Honor push initialized")
                    } else {
                        Log.w(TAG, "Honor push not supported on this device")
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "Honor init failed", t)
                }
            }
            RomVendor.HUAWEI -> {
                try {
                    // 开启 HMS 自动初始化；token 由 HmsPushService.onNewToken 回调
                    HmsMessaging.getInstance(context).setAutoInitEnabled(true)
                    Log.i(TAG, "Huawei push initialized (auto-init enabled; token via HmsPushService.onNewToken)")
                } catch (t: Throwable) {
                    Log.e(TAG, "Huawei init failed", t)
                }
            }
            // refreshAndInit never reaches this branch because codeOf returns null for OTHER, but
            // initFromCache can.
            RomVendor.OTHER -> Log.i(TAG, "No vendor push for this ROM")
        }
    }
}
