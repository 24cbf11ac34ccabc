/*
 * Runs each time the watchdog alarm fires. When the user is logged in and ringing is allowed, it
 * asks the socket to connect, starts the keep-alive service and books the next alarm. Otherwise it
 * cancels the watchdog and books nothing, so the ticks stop until something schedules them again.
 */
package com.syvonor.locksmith.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.WsClient

/**
 * 看门狗闹钟回调：登录且可响铃时确保 WS 在线并拉起前台服务，否则取消看门狗。
 */
class WsWatchdogReceiver : BroadcastReceiver() {
    companion object { private const val TAG = "WsWatchdog" }
    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        // This is read once before the try block so that the finally block renews the alarm on the
        // same decision even if a call throws.
        val run = Session.isLoggedIn && Session.canRing
        try {
            if (run) {
                Log.i(TAG, "watchdog tick -> ensureConnected (online=${WsClient.isOnline()})")
                WsClient.ensureConnected()
                KeepAliveService.start(app)
            } else {
                Log.i(TAG, "watchdog skip: not online (loggedIn=${Session.isLoggedIn}, canRing=${Session.canRing})")
                KeepAliveService.cancelWatchdog(app)
            }
        } catch (e: Throwable) {
            // A failure is only logged; the finally block still books the next tick when run was
            // true.
            Log.w(TAG, "watchdog tick failed: ${e.message}")
        } finally {
            // 运行的一轮不论成败都续约下一轮；已取消的不再续。
            if (run) try { KeepAliveService.scheduleWatchdog(app) } catch (_: Throwable) { }
        }
    }
}
