// Stand-in for the Xiaomi push SDK (no registry serves it): registration is accepted and does nothing.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    private MiPushClient() {}

    public static void registerPush(Context context, String appId, String appKey) {}
}
