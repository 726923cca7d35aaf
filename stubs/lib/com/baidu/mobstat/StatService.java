// Stand-in for Baidu's app analytics (com.baidu.mobstat): a plain stand-in that reports nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void start(Context context) {
    }
}
