package com.belvorix.im.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A dialog showing one of the app's dialog layouts; the caller looks its views up through
 * getCustomView. Style 1 is a title-less floating dialog whose window is transparent, so the
 * layout's own background is all that shows; any other style is the platform's default dialog.
 */
public class Dialog_Custom extends Dialog {
    private final View customView;

    public Dialog_Custom(Context context, int layout, int style) {
        super(context, style == 1 ? android.R.style.Theme_Material_Light_Dialog_NoActionBar : 0);
        customView = LayoutInflater.from(getContext()).inflate(layout, null);
        setContentView(customView);
        if (style == 1) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public View getCustomView() {
        return customView;
    }
}
