/*
 * Posts and cancels the call-style notification for a new order. Both use the channel name as tag
 * and an id derived from the order, so a repeat for the same order replaces its notification and
 * cancel removes exactly that one. After posting, the channel importance, full-screen permission,
 * notification enablement and post result are saved through RingDiag.
 */
package com.syvonor.locksmith.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.syvonor.locksmith.R
import com.syvonor.locksmith.ui.IncomingCallActivity

/**
 * 新单来电通知：高优先级渠道 + 全屏 Intent（锁屏时直接拉起 [IncomingCallActivity]）。
 * 通知 id 由订单 id 推出，同一单只占一条；以渠道名为 tag，不与保活等其他通知相撞。
 */
object NotificationHelper {
    const val CHANNEL_INCOMING = "incoming_order"

    /**
     * Folds the Long id into the Int range: 5 stays 5, Int.MAX_VALUE maps to 0, and a negative id
     * stays negative.
     */
    private fun notificationId(orderId: Long): Int = (orderId % Int.MAX_VALUE).toInt()

    private fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Returns early when the channel exists, so the importance set here applies only when the
        // channel is first created.
        if (nm.getNotificationChannel(CHANNEL_INCOMING) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_INCOMING, "新订单提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "新订单来电式提醒"
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
        )
    }

    fun showIncomingCall(ctx: Context, orderId: Long, title: String, body: String, src: String) {
        val app = ctx.applicationContext
        ensureChannel(app)
        val open = Intent(app, IncomingCallActivity::class.java).apply {
            putExtra("order_id", orderId)
            putExtra("order_title", title)
            putExtra("order_body", body)
            putExtra("src", src)
            // NEW_TASK is needed to start an activity from the application context; SINGLE_TOP
            // reuses an IncomingCallActivity already on top instead of stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The notification id doubles as the request code, so each order keeps its own
        // PendingIntent, and UPDATE_CURRENT refreshes the extras when the same order repeats.
        val pi = PendingIntent.getActivity(
            app, notificationId(orderId), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(app, CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_lock)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build()
        val nm = NotificationManagerCompat.from(app)
        val posted = try {
            nm.notify(CHANNEL_INCOMING, notificationId(orderId), n)
            "ok"
        } catch (_: SecurityException) {
            // 未授予通知权限：其余提醒路径照常
            "denied"
        }
        RingDiag.save(app, mapOf(
            "channel" to CHANNEL_INCOMING,
            "importance" to (nm.getNotificationChannel(CHANNEL_INCOMING)?.importance?.toString() ?: "-"),
            "canFsi" to "${PermissionStatus.canUseFullScreenIntent(app)}", "notif" to "${nm.areNotificationsEnabled()}", "fsiPost" to posted,
        ))
    }

    fun cancelIncomingCall(ctx: Context, orderId: Long) {
        NotificationManagerCompat.from(ctx.applicationContext).cancel(CHANNEL_INCOMING, notificationId(orderId))
    }
}
