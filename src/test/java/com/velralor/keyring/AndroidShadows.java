package com.velralor.keyring;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Two places where Robolectric's shadows differ from Android for this app (targetSdkVersion 22).
 * Use with @Config(shadows = {AndroidShadows.ManagedDialogs.class, AndroidShadows.TextToasts.class}).
 */
public class AndroidShadows {

    /**
     * ShadowActivity.showDialog creates a managed dialog with onCreateDialog(int) only, so an activity that
     * overrides onCreateDialog(int, Bundle) never shows one; this lets Android's own Activity.showDialog run.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            showDialog(id, null);
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /** Android gives a text toast of an app that targets API 22 a view with a message TextView; ShadowToast gives none. */
    @Implements(Toast.class)
    public static class TextToasts extends ShadowToast {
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

        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getResources().getText(resId), duration);
        }
    }
}
