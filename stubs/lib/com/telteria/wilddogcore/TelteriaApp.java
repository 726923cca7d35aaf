// Stand-in for the real-time sync service's core client: the initialised app. Plain stand-in; no
// sync service is reached.
package com.telteria.wilddogcore;

import android.content.Context;

public class TelteriaApp {
    private final TelteriaOptions options;

    private TelteriaApp(TelteriaOptions options) {
        this.options = options;
    }

    public static TelteriaApp initializeApp(Context context, TelteriaOptions options) {
        return new TelteriaApp(options);
    }
}
