/*
 * Behaves the same as RingStopReceiver: a null intent or any other action is dropped, and a
 * stop-ring broadcast is logged with the process id and name before ringing stops.
 */
package com.syvonor.locksmith.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** 推送侧的 stopRing 接收器：收到 STOP_RING 即停止响铃。 */
class RingStopReceiverPush : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != RingController.ACTION_STOP_RING) return
        Log.i("RingCtl", "[ring] broadcast-stop-recv pid=${ProcInfo.pid} proc=${ProcInfo.name} action=${intent.action}")
        RingController.stop(RingController.REASON_BROADCAST_STOP)
    }
}
