/*
 * Foreground service that keeps the order WebSocket alive while the locksmith is logged in and
 * able to ring. syncWithState is the switch: it either starts the service and arms a five-minute
 * watchdog alarm, or stops the service and cancels the alarm. Each onStartCommand posts the
 * ongoing notification, goes foreground and calls WsClient.ensureConnected. START_STICKY asks the
 * system to recreate the service after it is killed.
 */
package com.syvonor.locksmith.push

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.syvonor.locksmith.R
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.WsClient
import com.syvonor.locksmith.ui.MainActivity

/**
 * 接单保活前台服务：在线且开启接单时常驻通知栏，保持 WS 长连接；
 * 另有看门狗闹钟定时唤起 [WsWatchdogReceiver] 检查连接。
 */
class KeepAliveService : Service() {

    companion object {
        private const val CHANNEL = "keep_alive"
        private const val NOTIFICATION_ID = 1001
        /**
         * The alarm set with this delay is one-shot, so it fires once per scheduleWatchdog call.
         */
        private const val WATCHDOG_MS = 5 * 60_000L

        fun start(ctx: Context) {
            val app = ctx.applicationContext
            // startForegroundService requires the service to call startForeground soon after, and
            // onStartCommand does so on every start.
            ContextCompat.startForegroundService(app, Intent(app, KeepAliveService::class.java))
        }

        fun stop(ctx: Context) {
            val app = ctx.applicationContext
            app.stopService(Intent(app, KeepAliveService::class.java))
            cancelWatchdog(app)
        }

        /** 登录、开启接单且状态为 online 时保活，否则停掉。 */
        fun syncWithState(ctx: Context) {
            if (Session.isLoggedIn && Session.canRing) {
                start(ctx)
                scheduleWatchdog(ctx)
            } else {
                stop(ctx)
            }
        }

        /**
         * The request code and intent are the same every time, so a new schedule replaces the
         * pending alarm and cancel matches it.
         */
        private fun watchdogIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, WsWatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        fun scheduleWatchdog(ctx: Context) {
            val app = ctx.applicationContext
            val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            // Fires even in Doze, and it is timed from boot-relative time so wall-clock changes do
            // not shift it.
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + WATCHDOG_MS,
                watchdogIntent(app),
            )
        }

        fun cancelWatchdog(ctx: Context) {
            val app = ctx.applicationContext
            val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            am.cancel(watchdogIntent(app))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once, and an existing channel is left as it is, so the
        // user's changes to it persist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm?.getNotificationChannel(CHANNEL) == null) {
            nm?.createNotificationChannel(NotificationChannel(CHANNEL, "接单保活", NotificationManager.IMPORTANCE_LOW))
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_GOTO_HALL, true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_lock)
            .setContentTitle("接单中")
            .setContentText("保持在线，新订单会第一时间提醒")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the type argument is passed, declaring the service as data sync.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        // Runs on every start, sticky restarts included, so a lost connection is reopened.
        WsClient.ensureConnected()
        return START_STICKY
    }
}
