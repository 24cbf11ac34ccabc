/*
 * Shows a full-screen page above the lock screen for one incoming order, rings for it, and lets
 * the user accept the order or leave. The order id, title and body come from the launching intent.
 * onNewIntent applies them again, so a second order replaces the first and restarts the ring.
 * Accept stops the ring at once and calls the accept API. On success it marks the order handled
 * and opens the detail page, and every outcome finishes the page. isVisible is set in onCreate and
 * onStart and cleared in onStop and onDestroy, and the ring is also stopped on both of those
 * exits.
 */
package com.syvonor.locksmith.ui

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.core.ProcInfo
import com.syvonor.locksmith.core.RingController
import com.syvonor.locksmith.push.NotificationHelper
import com.syvonor.locksmith.push.RingDiag
import kotlinx.coroutines.launch

/**
 * 锁屏拨打式来电接单页。
 * 全屏覆盖在锁屏之上，点「接单」后结束响铃并进入订单详情。
 */
class IncomingCallActivity : AppCompatActivity() {

    /**
     * Zero means the intent carried no order, so startRing does not ring and accept only finishes
     * the page.
     */
    private var orderId: Long = 0
    // 兜底唤醒锁：除窗口标志外，再显式点亮屏幕
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        // 来电页是否在前台（仅本进程内有效）
        @Volatile
        var isVisible: Boolean = false
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)
        // Runs before the intent is applied and before ringing starts, so the window can appear
        // over the keyguard while the ring begins.
        showOverKeyguard()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<Button>(R.id.btnCallAccept).setOnClickListener { accept() }
        findViewById<Button>(R.id.btnCallReject).setOnClickListener { dismissAndFinish() }

        applyIntent(intent)
        isVisible = true
        // 页面即将展示
        Log.i("RingCtl", "[ring] page_shown order=$orderId proc=${ProcInfo.name}")
        RingDiag.markPageShown(this, orderId)
        startRing()
    }

    private fun showOverKeyguard() {
        // 显示相关仅做最佳努力，每一步单独兜住异常，绝不让异常连累响铃
        try {
            // setShowWhenLocked and setTurnScreenOn exist from API 27; the deprecated window flags
            // below are added on every version either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
        } catch (_: Throwable) {
        }
        try {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        } catch (_: Throwable) {
        }
        try {
            val km = getSystemService(KeyguardManager::class.java)
            // On an API older than 26 this method is missing and the resulting NoSuchMethodError
            // is swallowed; the null callback means the dismiss result is ignored.
            km?.requestDismissKeyguard(this, null)
        } catch (_: Throwable) {
        }
        // 显式唤醒兜底：FULL_WAKE_LOCK 强制点亮
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            wakeLock = pm?.newWakeLock(
                @Suppress("DEPRECATION")
                (PowerManager.FULL_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP
                    or PowerManager.ON_AFTER_RELEASE),
                "yunqi:incoming_call"
            )?.apply {
                // Without reference counting, a single release frees the lock; the timed acquire
                // lets it lapse by itself after 15 s even if onDestroy never runs.
                setReferenceCounted(false)
                acquire(15_000)  // 上限 15 秒
            }
        } catch (_: Throwable) {
            // 唤醒锁失败不影响响铃
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see the new order and not the
        // first one.
        setIntent(intent)
        // 页面已打开时换成新单并重新响铃
        applyIntent(intent)
        startRing()
    }

    private fun applyIntent(intent: Intent?) {
        // A missing extra yields 0L, which turns ringing off for this order.
        orderId = intent?.getLongExtra("order_id", 0L) ?: 0L
        val title = intent?.getStringExtra("order_title") ?: "新订单"
        val body = intent?.getStringExtra("order_body") ?: ""
        findViewById<TextView>(R.id.tvCallService).text = title
        findViewById<TextView>(R.id.tvCallAddress).text = body
    }

    private fun startRing() {
        if (orderId != 0L) RingController.start(this, orderId, "activity")
    }

    private fun accept() {
        // 立即停响铃，避免接口等待期间继续响
        RingController.stopAll(this, "accept_click")
        // With no order there is nothing to accept, so the page just closes.
        if (orderId == 0L) { finish(); return }
        lifecycleScope.launch {
            // runCatching turns thrown network or server errors into a failure result, which
            // onFailure below handles.
            val res = runCatching { ApiClient.service.acceptOrder(orderId) }
            res.onSuccess {
                // ok false means the server refused the order; its message is shown, or a default
                // text if it has none.
                if (it.ok) {
                    Toast.makeText(this@IncomingCallActivity, "接单成功", Toast.LENGTH_SHORT).show()
                    RingController.markHandled(orderId, "accept_ok")
                    RingController.stopAll(this@IncomingCallActivity, "accept_ok", orderId)
                    // 打开订单详情
                    val i = Intent(this@IncomingCallActivity, OrderDetailActivity::class.java)
                        .putExtra("order_id", orderId)
                    startActivity(i)
                } else {
                    // 已被抢走：停响铃，提示后返回
                    RingController.stopAll(this@IncomingCallActivity, "accept_fail", orderId)
                    Toast.makeText(this@IncomingCallActivity, it.message ?: "手慢了，订单已被抢走", Toast.LENGTH_SHORT).show()
                }
                // Runs after both the accepted and the refused branch, so the page closes once a
                // reply arrives.
                finish()
            }
            // 接口异常（断网/超时/服务器错）也要静音
            res.onFailure {
                RingController.stopAll(this@IncomingCallActivity, "accept_fail", orderId)
                finish()
            }
        }
    }

    private fun dismissAndFinish() {
        // Reject stops the ring without an order id and removes this order's incoming-call
        // notification.
        RingController.stop("leave")
        NotificationHelper.cancelIncomingCall(this, orderId)
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Shown again after a stop (new order, screen back on).
        isVisible = true
    }

    override fun onStop() {
        super.onStop()
        isVisible = false
        // Leaving the foreground silences the ring; onStart later sets the flag again but does not
        // restart ringing, since only onCreate and onNewIntent call startRing.
        RingController.stop("leave")
    }

    override fun onDestroy() {
        super.onDestroy()
        isVisible = false
        // 放开唤醒锁，让系统自然灭屏
        releaseWakeLock()
        RingController.stop("leave")
    }

    private fun releaseWakeLock() {
        try {
            // The 15 s timeout may already have freed the lock, hence the isHeld check; errors are
            // swallowed so the rest of onDestroy still runs.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Throwable) {}
        wakeLock = null
    }
}
