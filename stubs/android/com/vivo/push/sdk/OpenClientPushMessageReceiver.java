// Stand-in for the vivo push SDK (no registry serves it): the receiver the app extends. A broadcast
// carrying "reg_id" or "message" is handed to the matching callback.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.vivo.push.model.UnvarnishedMessage;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String regId = intent.getStringExtra("reg_id");
        if (regId != null) onReceiveRegId(context, regId);
        String message = intent.getStringExtra("message");
        if (message != null) onTransmissionMessage(context, new UnvarnishedMessage(message));
    }

    public void onReceiveRegId(Context context, String regId) {}

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {}
}
