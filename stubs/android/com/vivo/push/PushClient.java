// Stand-in for the vivo push SDK (no registry serves it): initializing is accepted and turning push
// on reports state 0 (on); messages and the registration id reach OpenClientPushMessageReceiver as broadcasts.
package com.vivo.push;

import android.content.Context;

public final class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    private PushClient() {}

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    public void initialize(PushConfig config) {}

    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(0);
    }
}
