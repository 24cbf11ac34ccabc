/*
 * Broadcast receiver that ignores a null intent or any action other than the stop-ring action;
 * otherwise it logs the receiving process and stops ringing with the broadcast-stop reason.
 */
package com.syvonor.locksmith.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** 停响广播接收器：收到 STOP_RING 即停止响铃。 */
class RingStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != RingController.ACTION_STOP_RING) return
        Log.i("RingCtl", "[ring] broadcast-stop-recv pid=${ProcInfo.pid} proc=${ProcInfo.name} action=${intent.action}")
        RingController.stop(RingController.REASON_BROADCAST_STOP)
    }
}
