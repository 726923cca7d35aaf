package com.belvorix.base.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts; a new text replaces the one showing instead of queueing behind it.
 */
public class ToastManager {
    private static Toast toast;

    public static void showToast(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
