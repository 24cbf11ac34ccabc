/*
 * Handles vivo push SDK callbacks. A registration id is passed to VendorPush as the VIVO token. A
 * transparent message's text is passed to PushPayloadParser. Both paths pass the application
 * context rather than the callback's context.
 */
package com.syvonor.locksmith.push

import android.content.Context
import android.util.Log
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * vivo 厂商推送回调入口。
 */
class VivoPushReceiver : OpenClientPushMessageReceiver() {

    companion object {
        private const val TAG = "VivoPushReceiver"
    }

    override fun onReceiveRegId(context: Context, regId: String) {
        super.onReceiveRegId(context, regId)
        Log.i(TAG, "onReceiveRegId: $regId")
        // An empty registration id is neither stored nor reported.
        if (regId.isNotEmpty()) {
            VendorPush.reportToken(context.applicationContext,
                VendorPush.Vendor.VIVO, regId)
        }
    }

    override fun onTransmissionMessage(context: Context, message: UnvarnishedMessage) {
        super.onTransmissionMessage(context, message)
        Log.i(TAG, "onTransmissionMessage")
        // 优先取 message，为空时退回 tragetContent；两者皆空则忽略。
        val raw = message.message?.takeIf { it.isNotEmpty() }
            ?: message.tragetContent?.takeIf { it.isNotEmpty() }
            ?: return
        PushPayloadParser.parseAndNotify(context.applicationContext, raw)
    }
}
