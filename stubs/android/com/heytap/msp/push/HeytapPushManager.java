// Stand-in for the OPPO push SDK (no registry serves it): registering with a key and secret answers
// at once with code 0 and a new registration id, as the push service would.
package com.heytap.msp.push;

import android.content.Context;
import com.heytap.msp.push.callback.ICallBackResultService;
import java.util.UUID;

public final class HeytapPushManager {
    private HeytapPushManager() {}

    public static void init(Context context, boolean debug) {}

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService cb) {
        cb.onRegister(0, "oppo-" + UUID.randomUUID(), appKey, appSecret);
    }
}
