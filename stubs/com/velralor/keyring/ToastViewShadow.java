package com.velralor.keyring;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the platform's text toast view. On a device (the app targets SDK 22) Toast.makeText gives a
 * toast whose getView() holds a TextView with id android.R.id.message, which Utils.doToast colours; Robolectric's
 * ShadowToast gives none. This shadow (registered in robolectric.properties) adds that view and keeps the rest
 * of ShadowToast, so ShadowToast.getTextOfLatestToast() still reads the text.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        LinearLayout view = new LinearLayout(context);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
