// Stand-in for Xiaomi's push service client (com.xiaomi.mipush.sdk): a plain stand-in; no push
// service is reached and no message is ever pushed.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }
}
