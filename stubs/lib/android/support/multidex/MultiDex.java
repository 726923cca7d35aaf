// Stand-in for Android's multidex support library (android.support.multidex): on a JVM host all
// classes are on one class path, so installing has nothing to do.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
