// Stand-in for the Huawei HMS push SDK (no registry serves it): auto-init is accepted, no token arrives.
package com.huawei.hms.push;

import android.content.Context;

public final class HmsMessaging {
    private static final HmsMessaging INSTANCE = new HmsMessaging();

    private HmsMessaging() {}

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {}
}
