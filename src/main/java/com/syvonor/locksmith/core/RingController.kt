/*
 * Turns new-order signals into one ringing alert per order and keeps that alert in step with the
 * server. The remindPush and remindPoll methods filter by orderId under `lock`, using the handled,
 * reminded and debounce records. Then fire posts to the main thread, where it saves a persistent
 * snapshot, wakes the screen, shows the notification and overlay, launches the incoming-call page
 * with a 1.6 s visibility retry, and starts the ringtone, vibration and audio focus with a 30 s
 * timeout. Ringing state and media objects are changed only inside runnables posted to `handler`.
 * The public start and stop methods post rather than act directly. Two reconcile paths stop a ring
 * whose order is gone: reconcilePoll compares against poll lists, and reconcileWithServer checks
 * the persisted snapshot after a process restart.
 */
package com.syvonor.locksmith.core

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log

import com.syvonor.locksmith.push.NotificationHelper
import com.syvonor.locksmith.push.OverlayKeeper
import com.syvonor.locksmith.push.RingDiag
import com.syvonor.locksmith.push.RomGuide
import com.syvonor.locksmith.ui.IncomingCallActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 唯一提醒引擎（铃声 + 震动 + 屏幕唤醒 + 接单页拉起 + 防重）。
 *
 * 三个提醒源（WS / 推送 / 轮询）发现新单时**统一调用** [remindPush] / [remindPoll]，
 * 由本单例做 orderId 级防重：同一单只响一次；推送路径另有 10 秒去抖。
 * 响铃期间提供 [start] / [stop] 供 IncomingCallActivity 停止或开始响铃。
 */
object RingController {

    /** 30 秒自动停止 */
    const val RING_DURATION_MS = 30_000L
    /**
     * Only remindPush reads this window. A push at 0 ms fires and a repeat at 9,999 ms is dropped.
     * A repeat at 12,000 ms fires again, because remindPush does not check `reminded`.
     */
    private const val DEBOUNCE_MS = 10_000L
    private const val TAG = "RingCtl"

    /**
     * 停止原因固定字面量常量（日志/诊断统一口径）：
     *  - ACCEPT_CLICK：点击接单
     *  - OVERRIDE：换单，先停旧的
     *  - ORDER_CLOSED：订单已关闭
     *  - ACCEPT_OK / ACCEPT_FAIL：接单成功 / 失败
     *  - LEAVE：离开页面
     *  - REJECT：放弃
     *  - TIMEOUT：响铃 30s 到点
     *  - 403 / reconcile / broadcast_stop：兜底路径
     */
    const val REASON_ACCEPT_CLICK = "accept_click"
    /**
     * stopInternal treats this reason specially: the wake lock and overlay are kept for the order
     * about to start ringing.
     */
    const val REASON_OVERRIDE = "override"
    const val REASON_ORDER_CLOSED = "order_closed"
    const val REASON_ACCEPT_OK = "accept_ok"
    const val REASON_ACCEPT_FAIL = "accept_fail"
    const val REASON_LEAVE = "leave"
    const val REASON_REJECT = "reject"
    const val REASON_TIMEOUT = "timeout"
    const val REASON_403 = "403"
    const val REASON_RECONCILE = "reconcile"
    const val REASON_BROADCAST_STOP = "broadcast_stop"

    /**
     * 响铃来源标识（日志用）：
     *  - SRC_PUSH：推送触发
     *  - SRC_WS：WebSocket 实时事件触发
     *  - SRC_POLL：轮询兜底发现新单
     *  - SRC_ACTIVITY：接单页显式开响
     */
    const val SRC_PUSH = "push"
    const val SRC_WS = "ws"
    const val SRC_POLL = "poll"
    const val SRC_ACTIVITY = "activity"

    /** 持久化快照的 SharedPreferences 名（进程被杀死后仍可读） */
    private const val PREFS_RING = "locksmith_ring"
    /**
     * Holds wall-clock milliseconds, so the age check in reconcileWithServer still works after the
     * process has been killed and restarted.
     */
    private const val KEY_SNAP_ORDER = "snap_order"
    private const val KEY_SNAP_AT = "snap_at"
    /** 与服务端对账的 15s 节流 */
    private const val RECONCILE_THROTTLE_MS = 15_000L
    /**
     * Wall-clock milliseconds of the last attempted server check. Starting at 0 lets the first
     * call in a process pass the throttle.
     */
    @Volatile
    private var lastReconcileAt = 0L
    /** 快照超过此时长视为过期，对账期间静默 */
    private const val STALE_SNAPSHOT_MS = 300_000L
    /** 轮询对账连续缺席多久才静默停响（容忍一次慢网/慢页） */
    private const val POLL_GRACE_MS = 20_000L

    /** 循环节奏：约每 3s 再触发一次 play，保证持续响铃 */
    private const val RING_LOOP_MS = 3_000L

    /** 应用内广播 Action：停止所有铃声与震动 */
    const val ACTION_STOP_RING = "com.syvonor.locksmith.action.STOP_RING"

    /**
     * 对账静默标记：快照过期时置位，为 true 时 remindPush/remindPoll 不触发新提醒；
     * 已有响铃不受影响。对账结束或无快照时解除。不持久化。
     */
    @Volatile
    private var muted = false

    /** 每次触发提醒后回调（orderId, title, body） */
    @Volatile
    var onRemindFired: ((orderId: Long, title: String, body: String) -> Unit)? = null

    /**
     * Main-thread handler that serializes all ringing state. currentOrderId, ringing, the media
     * fields and the timeout and loop runnables are only touched from runnables it runs.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards debounce, reminded, handled and lastPollSeen, which are read and written both from
     * callers' threads and from the main thread.
     */
    private val lock = Any()

    /** 当前响铃订单 ID（0 表示 idle），所有改动在主线程 */
    private var currentOrderId: Long = 0L
    /**
     * Together with currentOrderId this describes what is sounding now. ringLoopRunnable and
     * scheduleLaunchVerify both check it before acting.
     */
    private var ringing = false
    /**
     * Set on the first fire in this process. Until then markHandled cannot clear the snapshot
     * itself, which is why reconcileWithServer clears it explicitly.
     */
    @Volatile private var appCtx: Context? = null

    /** 响铃媒体资源（由本文件真正持有并释放） */
    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    /** 响铃时点亮屏幕的 WakeLock（仅响铃期间持有） */
    private var wakeLock: PowerManager.WakeLock? = null

    /** 响铃期间每 3s 再触发一次 play */
    private val ringLoopRunnable = object : Runnable {
        override fun run() {
            // Once a stop has cleared `ringing`, a run that was already queued exits without
            // rescheduling itself.
            if (!ringing) return
            try {
                // A failing play is swallowed, so the loop keeps rescheduling until a stop.
                ringtone?.play()
            } catch (_: Throwable) {
            }
            handler.postDelayed(this, RING_LOOP_MS)
        }
    }
    /**
     * Kept so stopInternal can abandon exactly the focus request it made. If the request was never
     * built, stopInternal falls back to the legacy abandon call with focusListener.
     */
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null

    /** 防重：
     *  - reminded：轮询/推送提醒去重
     *  - debounce：10 秒时间去抖
     *  - handled：订单已被处理/已关闭，新事件直接丢弃；仅由 clearReminded/clearAllReminded 清
     * 三者均按 orderId。
     */
    private val debounce = HashMap<Long, Long>()
    /**
     * Entries are added by remindPoll, fire, markHandled and reconcilePoll. While an id is here,
     * remindPoll refuses to ring for it.
     */
    private val reminded = HashSet<Long>()
    /**
     * Both remind paths check this first, so a handled order stays silent from every source until
     * clearReminded or clearAllReminded removes it.
     */
    private val handled = HashSet<Long>()
    /** 轮询对账：该 orderId 最近一次仍为提醒态出现的时刻（用于连续缺席宽限） */
    private val lastPollSeen = HashMap<Long, Long>()

    /** 30s 超时自动停响 */
    private val stopRunnable = Runnable { stopInternal(REASON_TIMEOUT) }

    /**
     * 当前是否已对该订单弹过提醒。仅内存态，进程被杀后清空。
     */
    fun isReminded(orderId: Long): Boolean = synchronized(lock) { reminded.contains(orderId) }

    /** 清除该单的防重状态，让后续提醒可重新触发 */
    fun clearReminded(orderId: Long) {
        // Removing from all four records lets the next push or poll for this order ring again, as
        // if it had never been seen.
        synchronized(lock) {
            reminded.remove(orderId)
            debounce.remove(orderId)
            handled.remove(orderId)
            lastPollSeen.remove(orderId)
        }
    }

    /** 清空全部防重状态 */
    fun clearAllReminded() {
        synchronized(lock) {
            reminded.clear()
            debounce.clear()
            handled.clear()
            lastPollSeen.clear()
        }
    }

    /** 该订单是否已被当前用户处理或关闭（新提醒事件应直接丢弃） */
    fun isHandled(orderId: Long): Boolean = synchronized(lock) { handled.contains(orderId) }

    /**
     * 标记该单已处理/已关闭：停响铃并丢弃后续同单事件（不触发任何提醒）。
     * reason 必须传 REASON_* 字面量，用于日志/诊断统一口径（默认 REASON_ORDER_CLOSED）。
     */
    fun markHandled(orderId: Long, reason: String = REASON_ORDER_CLOSED) {
        // 0 is the idle value of currentOrderId, so it never names a real order.
        if (orderId == 0L) return
        Log.i(
            TAG,
            "[ring] markHandled pid=${ProcInfo.pid} proc=${ProcInfo.name} order=$orderId reason=$reason"
        )
        // The order is also added to `reminded`, so isReminded reports true. Its debounce and
        // poll-seen entries are dropped because the handled check rejects the order before they
        // would be read.
        synchronized(lock) {
            handled.add(orderId)
            reminded.add(orderId)
            debounce.remove(orderId)
            lastPollSeen.remove(orderId)
        }
        // 单已关闭：清持久快照，避免重拉时 reconcile 误复响
        appCtx?.let { clearSnapshot(it) }
        // stopFor only silences the ring if this order is the one sounding, so closing one order
        // never stops another order's alert.
        stopFor(orderId, reason)
    }

    /**
     * 轮询对账：后台轮询拿到新鲜订单列表后调用，对正在响铃的那单快速同步。
     *  - 仍在待抢列表 → 记录最近出现时刻
     *  - 已连续 [POLL_GRACE_MS] 未见 → 静默停响 + 标记 handled
     */
    fun reconcilePoll(pendingIds: Set<Long>) {
        // Posted so that ringing and currentOrderId are read on the thread that changes them.
        handler.post {
            if (!ringing) return@post
            val orderId = currentOrderId
            if (orderId == 0L) return@post
            val now = SystemClock.elapsedRealtime()
            // While the order is still listed, only its last-seen time moves forward.
            if (pendingIds.contains(orderId)) {
                synchronized(lock) { lastPollSeen[orderId] = now }
                return@post
            }
            val seen = synchronized(lock) { lastPollSeen[orderId] }
            // A stop needs an earlier sighting followed by 20 s of absence. For example, seen at
            // 100,000 ms and missing at 115,000 ms keeps ringing; missing at 121,000 ms stops. An
            // order never seen in any poll is never stopped here.
            if (seen != null && now - seen >= POLL_GRACE_MS) {
                // Marking it handled and reminded keeps later push or poll events for this order
                // from ringing again.
                synchronized(lock) {
                    handled.add(orderId)
                    reminded.add(orderId)
                }
                stopInternal(REASON_RECONCILE)
            }
        }
    }

    /**
     * 推送/WS 触发：需可响铃、未静默、未处理，按 10 秒去抖放行。
     */
    fun remindPush(context: Context, orderId: Long, title: String, body: String, src: String = SRC_PUSH): Boolean {
        if (orderId == 0L) return false
        // The ring-permission gate from Session; when it is off, nothing is recorded and no alert
        // fires.
        if (!Session.canRing) return false
        if (muted) {
            Log.i(TAG, "[ring] remind_muted order=$orderId src=$src")
            return false
        }
        // The handled check runs before the debounce check, so a closed order does not refresh its
        // debounce time.
        if (isHandled(orderId)) return false
        val now = SystemClock.elapsedRealtime()
        // Check-and-set happens in one locked block, so two sources racing on the same order
        // cannot both pass.
        val fire = synchronized(lock) {
            val last = debounce[orderId]
            if (last == null || now - last >= DEBOUNCE_MS) {
                debounce[orderId] = now
                true
            } else {
                false
            }
        }
        if (!fire) return false
        fire(context, orderId, title, body, src)
        return true
    }

    /**
     * 轮询兜底触发。仅防重（同一 orderId 只响一次）。推送漏达时也能响但不重复。
     */
    fun remindPoll(context: Context, orderId: Long, title: String, body: String, src: String = SRC_POLL): Boolean {
        // Same gates as remindPush, except that duplicates are judged by `reminded`, with no time
        // window.
        if (orderId == 0L) return false
        if (!Session.canRing) return false
        if (muted) {
            Log.i(TAG, "[ring] remind_muted order=$orderId src=$src")
            return false
        }
        if (isHandled(orderId)) return false
        // Adding to `reminded` and stamping `debounce` together means a push that arrives within
        // 10 s of a poll-triggered ring is dropped by remindPush as well.
        val fire = synchronized(lock) {
            if (reminded.contains(orderId)) {
                false
            } else {
                reminded.add(orderId)
                debounce[orderId] = SystemClock.elapsedRealtime()
                true
            }
        }
        if (!fire) return false
        fire(context, orderId, title, body, src)
        return true
    }

    /**
     * 持有 FULL_WAKE_LOCK + ACQUIRE_CAUSES_WAKEUP + ON_AFTER_RELEASE 的 WakeLock，
     * 短时点亮息屏设备的屏幕。
     * 仅在屏幕未亮时执行；20s 自动释放兜底，响铃停止时由 stopInternal 主动释放。
     * 失败不影响其他提醒路径。
     */
    @Suppress("DEPRECATION")
    private fun wakeScreen(app: Context, orderId: Long) {
        // Every outcome, whether failed, already on or ok, is written to RingDiag, so diagnostics
        // show why the screen did or did not light.
        try {
            val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: run {
                    Log.w(TAG, "[ring] screen_wake=failed reason=no_power_manager")
                    RingDiag.save(app, mapOf("screenWake" to "failed"))
                    return
                }
            // With the screen already on, no wake lock is taken, and the `wakeLock` field keeps
            // whatever it held before.
            if (pm.isInteractive) {
                Log.i(TAG, "[ring] screen_wake=skip reason=screen_on")
                RingDiag.save(app, mapOf("screenWake" to "already_on"))
                return
            }
            val flags = PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE
            val wl = pm.newWakeLock(flags, "syvonor:ring_wake")
            // Without reference counting, one release in stopInternal clears the lock however
            // often it was acquired.
            wl.setReferenceCounted(false)
            // The 20 s timeout releases the lock on its own even if no stop ever runs. It is
            // shorter than the 30 s ring.
            wl.acquire(20_000L)
            // Stored so stopInternal can release it early. A switch to another order (override)
            // keeps it.
            wakeLock = wl
            Log.i(
                TAG,
                "[ring] screen_wake=ok pid=${ProcInfo.pid} proc=${ProcInfo.name} order=$orderId"
            )
            RingDiag.save(app, mapOf("screenWake" to "ok"))
        } catch (e: Throwable) {
            Log.w(TAG, "[ring] screen_wake=failed reason=$e")
            RingDiag.save(app, mapOf("screenWake" to "failed"))
        }
    }

    private fun fire(context: Context, orderId: Long, title: String, body: String, src: String) {
        // Both remind paths already record the order, but repeating it here ensures the marks
        // exist before the posted work runs.
        synchronized(lock) {
            reminded.add(orderId)
            debounce[orderId] = SystemClock.elapsedRealtime()
        }
        // 全部 UI/系统调用放到主线程执行。
        handler.post {
            try {
                // Only the application context is kept, in appCtx and in the posted work, so no
                // Activity outlives this call.
                val app = context.applicationContext
                appCtx = app
                Log.i(
                    TAG,
                    "[ring] fire pid=${ProcInfo.pid} proc=${ProcInfo.name} order=$orderId src=$src"
                )
                // 持久化快照，供进程重拉后对账。
                saveSnapshot(app, orderId)
                // 诊断快照：本次来单的时间、订单号、来源，系统与点亮前的屏幕/锁屏状态
                RingDiag.save(app, mapOf(
                    "time" to "${System.currentTimeMillis()}", "order" to "$orderId", "src" to src,
                    "sdk" to "${Build.VERSION.SDK_INT}", "rom" to RomGuide.vendor().label,
                    "screen" to if (app.getSystemService(PowerManager::class.java).isInteractive) "on" else "off",
                    "locked" to "${app.getSystemService(KeyguardManager::class.java).isKeyguardLocked}",
                ))
                // 先点亮屏幕，再拉起接单页。
                wakeScreen(app, orderId)
                // 双保险：通知入口 + overlay 直拉
                NotificationHelper.showIncomingCall(app, orderId, title, body, src)
                // The overlay is shown before the direct launch, and the visibility check is
                // scheduled only after the launch attempt.
                OverlayKeeper.show(app)
                tryOverlayLaunch(app, orderId, title, body)
                scheduleLaunchVerify(app, orderId, title, body)
                // Ringing starts after the screen wake and page launch. Its override stop keeps
                // the wake lock and overlay that were just set up.
                startInternal(app, orderId, src)
                // 语音播报（与弹窗/震动/铃声一起触发）
                TtsAnnouncer.announce(app, buildSpeech(title))
            } catch (e: Throwable) {
                // One catch covers every step, so an exception from, say, showIncomingCall skips
                // the page launch, ringing and speech that follow it. wakeScreen and
                // tryOverlayLaunch catch their own errors and do not stop the sequence.
                Log.e(TAG, "fire error", e)
            }
            try {
                // Runs even when the alert steps above threw, on the main thread, and its errors
                // are swallowed.
                onRemindFired?.invoke(orderId, title, body)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * 拉起验证兜底：直拉后 1.6s 若接单页仍不可见，
     * 再 show 悬浮窗并补一次直拉。
     */
    private fun scheduleLaunchVerify(app: Context, orderId: Long, title: String, body: String) {
        // Runs 1.6 s after fire; by then the page should have reported itself through
        // IncomingCallActivity.isVisible.
        handler.postDelayed({
            try {
                if (IncomingCallActivity.isVisible) {
                    Log.i(TAG, "[ring] verify order=$orderId pageShown=true")
                } else if (ringing && currentOrderId == orderId) {
                    // Only while this order still rings: a stopped one gets no overlay or page.
                    Log.w(
                        TAG,
                        "[ring] verify order=$orderId pageShown=false retry_direct_start"
                    )
                    // 悬浮窗可见时通常允许应用发起 Activity，再补一次直拉
                    OverlayKeeper.show(app)
                    // A second launch attempt for the same order. Its result is only logged and
                    // written to diagnostics.
                    tryOverlayLaunch(app, orderId, title, body)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "[ring] verify error: $e")
            }
        }, 1_600L)
    }

    /**
     * 直拉接单页（双保险之一）：需悬浮窗权限，静默、不崩溃。
     * 返回 true 表示已调起 startActivity（页面是否可见由 scheduleLaunchVerify 二次兜底）。
     */
    private fun tryOverlayLaunch(app: Context, orderId: Long, title: String, body: String): Boolean {
        return try {
            // Without overlay permission the direct launch is skipped, and the incoming-call
            // notification is the only way to reach the page.
            if (!Settings.canDrawOverlays(app)) {
                Log.i(TAG, "[ring] canDrawOverlays=false path=notification order=$orderId")
                RingDiag.save(app, mapOf("canOverlay" to "false", "path" to "notification"))
                return false
            }
            val intent = Intent(app, IncomingCallActivity::class.java).apply {
                // The order_id, order_title and order_body extra keys must match what
                // IncomingCallActivity reads.
                putExtra("order_id", orderId)
                putExtra("order_title", title)
                putExtra("order_body", body)
                // NEW_TASK is needed to start an Activity from the application context. SINGLE_TOP
                // with CLEAR_TOP makes a repeat launch reuse an existing page instead of stacking
                // a second one.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
            app.startActivity(intent)
            Log.i(
                TAG,
                "[ring] path=overlay_start canDrawOverlays=true order=$orderId"
            )
            RingDiag.save(app, mapOf("canOverlay" to "true", "path" to "overlay_start", "directStart" to "issued"))
            // True only means startActivity returned without throwing; the page may still not be
            // visible.
            true
        } catch (e: Throwable) {
            Log.w(TAG, "[ring] path=notification overlay_start_failed=$e order=$orderId")
            RingDiag.save(app, mapOf("path" to "notification", "directStart" to "failed"))
            false
        }
    }

    /**
     * 由工单标题拼播报文案："新订单，<标题>，请及时抢单"；标题为空或就是"新订单"时只读通用文案。
     */
    private fun buildSpeech(title: String): String {
        val t = title.trim()
        // The title is trimmed first, so a title of only spaces also falls back to the generic
        // line.
        if (t.isEmpty() || t == "新订单") return "新订单，请及时抢单"
        // For example, the title " 换锁 " becomes "新订单，换锁，请及时抢单".
        return "新订单，$t，请及时抢单"
    }

    /** 手动开始响铃（接单页显式调用）。 */
    fun start(context: Context, orderId: Long, src: String = SRC_ACTIVITY) {
        // Converted before posting, so the queued runnable holds no Activity.
        val app = context.applicationContext
        handler.post { startInternal(app, orderId, src) }
    }

    fun stop(reason: String = REASON_LEAVE) {
        // Posted, so the ring stops only when the main thread reaches this runnable, not when the
        // call returns.
        handler.post { stopInternal(reason) }
    }

    /**
     * 响铃结束时一键全清：
     *  - 本进程立即停响（铃声 + 震动 + 音频焦点 + 30s 超时任务）；
     *  - 取消该单的来电通知；
     *  - 发应用内广播让其他接收方同步停响。
     */
    fun stopAll(context: Context, reason: String = REASON_LEAVE, orderId: Long? = null) {
        val app = context.applicationContext
        handler.post {
            // The id is read before stopInternal resets currentOrderId to 0. Otherwise an id-less
            // call could not cancel the notification of the order that was ringing.
            val id = orderId ?: currentOrderId
            // Stops whatever is sounding in this process, even when orderId names a different
            // order.
            stopInternal(reason)
            if (id != 0L) {
                try {
                    NotificationHelper.cancelIncomingCall(app, id)
                } catch (_: Throwable) {
                }
            }
            // 应用内广播：无论是否有单号都发送。
            sendStopBroadcast(app, reason, id)
        }
    }

    /**
     * 发送限定本包的 [ACTION_STOP_RING] 广播，并记录日志便于复核"是否真发出"。
     */
    private fun sendStopBroadcast(context: Context, reason: String, orderId: Long) {
        try {
            // Setting the package limits delivery to receivers in this app.
            val stopIntent = Intent(ACTION_STOP_RING).apply { `package` = context.packageName }
            Log.i(
                TAG,
                "[ring] broadcast-stop-send pid=${ProcInfo.pid} proc=${ProcInfo.name} order=$orderId reason=$reason"
            )
            context.sendBroadcast(stopIntent)
        } catch (_: Throwable) {
        }
    }

    /** 仅当当前正响的是该单时停止（订单已关闭/取消场景用，避免误停别单）。reason 同 stop。 */
    fun stopFor(orderId: Long, reason: String = REASON_ORDER_CLOSED) {
        handler.post {
            // Checked on the main thread, so it cannot race a start for another order.
            if (ringing && currentOrderId == orderId) stopInternal(reason)
        }
    }

    private fun startInternal(app: Context, orderId: Long, src: String) {
        try {
            // Restarting the order that is already ringing only extends the 30 s timeout; the
            // media is not restarted.
            if (ringing && currentOrderId == orderId) {
                refreshTimeout()
                return
            }
            // When idle this does nothing visible. When another order is ringing, its media and
            // focus are released but the wake lock and overlay are kept.
            stopInternal(REASON_OVERRIDE) // 不同单则先停旧的
            currentOrderId = orderId
            ringing = true
            Log.i(
                TAG,
                "[ring] start pid=${ProcInfo.pid} proc=${ProcInfo.name} order=$orderId src=$src"
            )

            requestAudioFocus(app)
            startVibration(app)
            startRingtone(app)
            // Removing first ensures that a quick stop-and-start cycle never leaves two play loops
            // queued.
            handler.removeCallbacks(ringLoopRunnable)
            handler.postDelayed(ringLoopRunnable, RING_LOOP_MS) // 循环播放
            refreshTimeout()
        } catch (e: Throwable) {
            Log.e(TAG, "[ring] startInternal error", e)
        }
    }

    private fun stopInternal(reason: String) {
        try {
            // The previous state is kept only for the log line below, because both fields are
            // reset at once.
            val wasRinging = ringing
            val orderId = currentOrderId
            ringing = false
            currentOrderId = 0L

            // Both pending runnables are removed, so no late timeout or replay acts on the next
            // order.
            handler.removeCallbacks(stopRunnable)
            handler.removeCallbacks(ringLoopRunnable)
            // 释放响铃时点亮屏幕的 WakeLock、收起悬浮窗；换单时两者留给新单（fire 已在开响前备好）
            if (reason != REASON_OVERRIDE) {
                // isHeld is checked because the 20 s timeout may already have released the lock.
                try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
                wakeLock = null
                try { OverlayKeeper.hide() } catch (_: Throwable) {}
            }
            try { vibrator?.cancel() } catch (_: Throwable) {}
            try { ringtone?.stop() } catch (_: Throwable) {}
            vibrator = null
            ringtone = null

            try {
                val am = audioManager
                if (am != null) {
                    val req = focusRequest
                    if (req != null) {
                        // The same request object that was granted is used to abandon focus.
                        am.abandonAudioFocusRequest(req)
                    } else {
                        @Suppress("DEPRECATION") am.abandonAudioFocus(focusListener)
                    }
                }
            } catch (_: Throwable) {
            }
            audioManager = null
            focusRequest = null

            // Only real stops are logged; an override while idle, or a repeated stop, leaves no
            // log line.
            if (wasRinging) {
                Log.i(
                    TAG,
                    "[ring] stop pid=${ProcInfo.pid} proc=${ProcInfo.name} order=$orderId reason=$reason"
                )
            }
        } catch (e: Throwable) {
            Log.e(TAG, "[ring] stopInternal error", e)
        }
    }

    private fun refreshTimeout() {
        // The timer restarts from now. For example, the same order started again at 20 s stops at
        // 50 s rather than 30 s.
        handler.removeCallbacks(stopRunnable)
        handler.postDelayed(stopRunnable, RING_DURATION_MS)
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Goes through the posted stop, because focus callbacks are not guaranteed to arrive
            // while stopInternal is running.
            stop("focus_loss")
        }
    }

    private fun requestAudioFocus(context: Context) {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            audioManager = am
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Transient gain. The result of requestAudioFocus is not checked, so ringing goes
            // ahead even if focus is denied.
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
            focusRequest = req
            am.requestAudioFocus(req)
        } catch (e: Throwable) {
            Log.e(TAG, "requestAudioFocus error", e)
        }
    }

    @Suppress("DEPRECATION")
    private fun startVibration(context: Context) {
        try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            // Stored before the hasVibrator check, so stopInternal can call cancel on it either
            // way.
            vibrator = v
            if (!v.hasVibrator()) return
            // 重复震动，直到停响时 cancel
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 300, 500, 300, 500), 0))
        } catch (e: Throwable) {
            Log.e(TAG, "startVibration error", e)
        }
    }

    private fun startRingtone(context: Context) {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // getRingtone can return null. Then `ringtone` stays null and both the replay loop and
            // the stop skip it.
            val rt = RingtoneManager.getRingtone(context, uri)
            rt?.let {
                it.isLooping = true
                it.play() // 每次 play 重头播，配合 ringLoopRunnable 即持续循环
            }
            ringtone = rt
        } catch (e: Throwable) {
            Log.e(TAG, "startRingtone error", e)
        }
    }

    // ===== 持久化快照 + 重启对账 =====
    //
    // 响铃开始时持久化"正在提醒的 order_id"；进程重拉后据此向服务端查单对账，
    // 若订单已不可抢 → 全停响 + 标记 handled + 清快照；仍是待抢态则保持。
    // 仅持久化纯 long，绝不持 Activity/View 引用。

    /** 持久化"当前正在提醒的 order_id"（进程被杀死后仍可读） */
    private fun ringPrefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS_RING, Context.MODE_PRIVATE)

    private fun saveSnapshot(ctx: Context, orderId: Long) {
        // 0 is never persisted, because 0 is the "no snapshot" value when reading.
        if (orderId == 0L) return
        try {
            ringPrefs(ctx).edit()
                .putLong(KEY_SNAP_ORDER, orderId)
                .putLong(KEY_SNAP_AT, System.currentTimeMillis())
                .apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns 0 both when nothing is stored and when the read fails; reconcileWithServer treats
     * both cases as no snapshot.
     */
    private fun snapshotOrderId(ctx: Context): Long = try {
        ringPrefs(ctx).getLong(KEY_SNAP_ORDER, 0L)
    } catch (_: Throwable) {
        0L
    }

    /** 快照持久化时刻（毫秒，System.currentTimeMillis），无则 0 */
    private fun snapshotAt(ctx: Context): Long = try {
        // A missing timestamp reads as 0, which makes any stored order look stale.
        ringPrefs(ctx).getLong(KEY_SNAP_AT, 0L)
    } catch (_: Throwable) {
        0L
    }

    /** 停响/确认不再提醒后清快照（下次提醒重写） */
    internal fun clearSnapshot(ctx: Context) {
        try {
            // Both keys are removed together, so the next read finds neither the order nor its
            // timestamp.
            ringPrefs(ctx).edit().remove(KEY_SNAP_ORDER).remove(KEY_SNAP_AT).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * 进程重拉后与服务端对账快照中的订单：
     * 订单已不可抢 → 立即全停响 + 标记 handled + 清快照；仍是待抢态则保持。
     *
     * 节流：15s 内最多校验 1 次。
     * 无快照 → 直接返回，不发请求。
     */
    fun reconcileWithServer(context: Context) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // The timestamp is updated before any other check, so even a call with no snapshot uses up
        // the 15 s window. Calls at 0 s and 10 s run once; a call at 16 s runs again.
        if (now - lastReconcileAt < RECONCILE_THROTTLE_MS) return
        lastReconcileAt = now
        val orderId = snapshotOrderId(app)
        // Without a snapshot there is nothing to check, so any earlier mute is lifted at once.
        if (orderId == 0L) {
            // 无快照 → 解除 muted
            if (muted) {
                muted = false
                Log.i(TAG, "[ring] reconcile_none unmute")
            }
            return
        }
        // 快照超过 STALE_SNAPSHOT_MS 则置 muted，对账结束前抑制新提醒（快照保留）
        if (now - snapshotAt(app) > STALE_SNAPSHOT_MS && !muted) {
            muted = true
            Log.i(TAG, "[ring] reconcile_mute order=$orderId stale=true")
        }
        // When logged out, the snapshot is dropped and alerts are unmuted without a request.
        if (!Session.isLoggedIn) {
            clearSnapshot(app)
            muted = false
            Log.i(TAG, "[ring] reconcile order=$orderId result=not_logged_in clear")
            return
        }
        // Runs on an IO coroutine. Every ringing change made from here goes through methods that
        // post to the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching turns network and parse errors into null, so they follow the
            // fetch-failed branch.
            val resp = runCatching { ApiClient.service.orderState(orderId) }.getOrNull()
            val data = resp?.data
            if (data == null) {
                // 查单失败 → 解除静默，恢复提醒（快照保留）
                Log.w(
                    TAG,
                    "[ring] reconcile order=$orderId result=fetch_failed → 静默，恢复提醒"
                )
                // The snapshot is kept, so a later call after the 15 s throttle asks again.
                muted = false
                return@launch
            }
            val status = data.status
            val isWinner = data.isWinner
            // Zombie means: not the winner, and a known status other than "pending". For example,
            // status "closed" with isWinner false is a zombie. A null status, "pending", or
            // isWinner true keeps the alert.
            val zombie = !isWinner && status != null && status != "pending"
            Log.i(
                TAG,
                "[ring] reconcile order=$orderId status=$status isWinner=$isWinner zombie=$zombie"
            )
            if (zombie) {
                // stopAll silences this process and tells other receivers through the broadcast.
                // markHandled then blocks any further event for this order.
                stopAll(app, REASON_RECONCILE, orderId)
                markHandled(orderId, REASON_RECONCILE)
                // 订单已终态 → 清快照，不再复响
                clearSnapshot(app)
                Log.i(TAG, "[ring] reconcile order=$orderId action=stop_all_and_clear")
            } else {
                // keep：订单仍是待抢态或本人已中标，保持现状。
                Log.i(TAG, "[ring] reconcile order=$orderId action=keep")
            }
            // 查单返回后解除静默
            muted = false
        }
    }
}
