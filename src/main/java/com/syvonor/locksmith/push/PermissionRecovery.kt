/*
 * Decides, each time it is called with an Activity, whether any required permission keys reported
 * by PermissionStatus are missing and, if so, shows one non-cancellable dialog whose only button
 * opens PermissionGuideActivity. Control runs from checkAndPrompt through a main-thread hop, the
 * missing-key lookup, a throttle stored in private SharedPreferences, buildMessage and then the
 * dialog, whose click handler calls launchGuide. The throttle keys and the last-passed time
 * persist in that preferences file across calls and process restarts. Every step catches Throwable
 * and only logs, so callers never see an exception.
 */
package com.syvonor.locksmith.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.syvonor.locksmith.ui.PermissionGuideActivity

/**
 * 权限失效感知：探测"上次开启"接单必需权限是否仍在，失效时弹窗引导重新开启。
 *
 * 设计原则：
 * - 只检测不自动关：被回收 ≠ 用户主动关，绝不静默替用户抹掉期望状态。
 * - 只提示不阻断：弹窗只给"逐项去开启"，引导进入权限引导页，不拦截后续流程。
 * - 同"失效集合" 5 分钟内只弹一次，避免每次来单都被打扰。
 */
object PermissionRecovery {

    private const val PREFS = "locksmith_perm_recovery"
    private const val K_LAST_SIG = "last_prompt_sig"
    private const val K_LAST_TIME = "last_prompt_at"
    // 记录"接单必需权限全部已完成"的最近时刻。
    private const val K_LAST_PASSED = "last_passed_at"
    /**
     * Five minutes, 300000 ms; an identical missing set is not prompted again within this window.
     */
    private const val THROTTLE_MS = 5 * 60 * 1000L
    private const val TAG = "PermRecovery"
    private const val BUTTON_LABEL = "逐项去开启"
    /**
     * Bound to the main looper so calls made on other threads can be replayed where dialogs may be
     * shown.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 探测一次；若有"期望开启却未开启"的接单必需权限，弹窗引导。全链路不抛、不崩。 */
    fun checkAndPrompt(activity: Activity?) {
        if (activity == null) {
            Log.w(TAG, "[perm] skip: activity null")
            return
        }
        // 兜底：确保涉及 UI 的全链路一定在主线程执行，避免从非主线程调用时
        // AlertDialog/TextView.setText 抛 CalledFromWrongThreadException。
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The same activity is checked again after the hop, so one that has started finishing
            // or been destroyed meanwhile is still skipped.
            mainHandler.post { checkAndPrompt(activity) }
            return
        }
        try {
            if (activity.isFinishing || activity.isDestroyed) {
                Log.w(TAG, "[perm] skip: activity finishing=${activity.isFinishing} destroyed=${activity.isDestroyed}")
                return
            }
            // 记录当前已开启过的权限，用于区分"从未开启"与"开过又失效"。
            PermissionStatus.recordEverEnabled(activity)
            val missing = PermissionStatus.missingKeys(activity)
            if (missing.isEmpty()) {
                Log.i(TAG, "[perm] skip_all_granted")
                markPassed(activity); return
            }
            Log.i(TAG, "[perm] missing=[${missing.joinToString(",")}]")
            // 同失效集合短时间内不重复打扰
            val sig = missing.sorted().joinToString(",")
            val prefs = activity.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val last = prefs.getLong(K_LAST_TIME, 0L)
            // On the first run last is 0, so now - last far exceeds the window and the dialog
            // proceeds; a different missing set prompts at once regardless of time.
            if (sig == prefs.getString(K_LAST_SIG, "") && now - last < THROTTLE_MS) {
                Log.i(TAG, "[perm] throttle: 同失效集合 ${now - last}ms 内不重复弹 (missing=${missing.size})")
                return
            }
            // The time and signature are saved before the dialog is built, so even if showing
            // fails later, the same set stays silenced for five minutes.
            prefs.edit().putLong(K_LAST_TIME, now).putString(K_LAST_SIG, sig).apply()

            // 先分叉出"永未开启"与"开过又失效"（回收专属文案）。
            val neverEnabled = missing.filter { !PermissionStatus.isEverEnabled(activity, it) }
            // Each missing key lands in exactly one of the two lists, by the same isEverEnabled
            // test.
            val recycled = missing.filter { PermissionStatus.isEverEnabled(activity, it) }
            val message = buildMessage(neverEnabled, recycled)
            Log.i(TAG, "[perm] trigger: missing=${missing.size} recycled=${recycled.size} neverEnabled=${neverEnabled.size}")

            if (message.isBlank()) {
                Log.w(TAG, "[perm] skip: 文案为空，不弹")
                return
            }

            val dialog = AlertDialog.Builder(activity)
                .setTitle("权限提醒")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(BUTTON_LABEL) { d, _ ->
                    try { d.dismiss() } catch (e: Throwable) {}
                    launchGuide(activity)
                }
                .create()
            // Together with setCancelable(false), back presses and outside taps cannot close the
            // dialog; only the button or a dismiss from the show listener does.
            dialog.setCanceledOnTouchOutside(false)
            // show 回调内任何失败一律 dismiss 防卡死，绝不残留。
            dialog.setOnShowListener {
                try {
                    // The button exists only once the dialog is shown, which is why it is adjusted
                    // here and not in the builder.
                    val btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    if (btn == null) {
                        Log.e(TAG, "[perm] show: 按钮为 null → 立即 dismiss 防卡死")
                        dialog.dismiss()
                        return@setOnShowListener
                    }
                    // 确保"逐项去开启"可见/可点/便于识别；
                    // 任一校验失败一律 dismiss，绝不留"弹了但点不了"。
                    btn.visibility = View.VISIBLE
                    btn.isEnabled = true
                    btn.isClickable = true
                    btn.text = BUTTON_LABEL
                    // Replaces the builder's click handler with one doing the same
                    // dismiss-then-launch, so the outcome is identical whichever handler runs.
                    btn.setOnClickListener {
                        try { dialog.dismiss() } catch (e: Throwable) {}
                        launchGuide(activity)
                    }
                    if (btn.visibility != View.VISIBLE) {
                        Log.e(TAG, "[perm] show: 按钮不可见 → dismiss")
                        dialog.dismiss()
                    } else {
                        Log.i(TAG, "[perm] show: 按钮可见且可点 (text=${btn.text})")
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "[perm] show-listener 异常: $e → dismiss 防卡死")
                    runCatching { dialog.dismiss() }
                }
            }
            try {
                dialog.show()
                Log.i(TAG, "[perm] show 成功: missing=${missing.size}")
            } catch (e: Throwable) {
                Log.e(TAG, "[perm] show 失败(不弹): $e")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "[perm] unexpected: $e")
        }
    }

    /**
     * Starts the guide from the given activity; a failure to start is only logged, and the dialog
     * has already been dismissed by then.
     */
    private fun launchGuide(activity: Activity) {
        try {
            activity.startActivity(
                Intent(activity, PermissionGuideActivity::class.java)
            )
            Log.i(TAG, "[perm] click: 已跳转 PermissionGuideActivity")
        } catch (e: Throwable) {
            Log.w(TAG, "[perm] click: 跳转失败 $e")
        }
    }

    /**
     * 组装弹窗文案：一节"尚未开启"（永未开启的权限，语气像提醒），一节"已回收"（开过又失效的告警）。
     */
    private fun buildMessage(neverEnabled: List<String>, recycled: List<String>): String {
        // With neverEnabled [a] and recycled [b], the result is the reminder sentence, a blank
        // line, then the recycled warning; each list's names come from
        // PermissionStatus.displayName.
        val sb = StringBuilder()
        if (neverEnabled.isNotEmpty()) {
            sb.append("您还没有开启以下权限：")
                .append(neverEnabled.joinToString("、") { PermissionStatus.displayName(it) })
                .append("，开启后才能在锁屏/后台收到抢单提醒。")
        }
        if (recycled.isNotEmpty()) {
            // The blank-line separator is added only when both sections are present.
            if (sb.isNotEmpty()) sb.append("\n\n")
            sb.append("检测到以下权限被系统后台回收/自动关闭：")
                .append(recycled.joinToString("、") { PermissionStatus.displayName(it) })
                .append("，请重新开启，否则会漏单。")
        }
        return sb.toString()
    }

    /** 接单必需权限全部已完成，记最近通过时刻。 */
    private fun markPassed(ctx: Context) {
        try {
            Log.i(TAG, "[perm] pass: 接单必需权限全部已完成，跳过权限提醒弹窗")
            // Only this method writes K_LAST_PASSED; it leaves the throttle keys untouched, so a
            // later missing set matching the old signature inside the window is still throttled.
            ctx.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(K_LAST_PASSED, System.currentTimeMillis()).apply()
        } catch (e: Throwable) {}
    }
}
