/*
 * Stand-in for XUI's XToast (com.xuexiang.xui), which no registry here serves: every kind is a
 * plain android.widget.Toast with the text; Config's alpha and typeface apply when the toast has
 * a view, and without queueing a new toast cancels the one before.
 */
package com.xuexiang.xui.widget.toast;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class XToast {

    private static Toast sLast;

    public static Toast normal(Context context, CharSequence text) {
        return normal(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, int textRes) {
        return normal(context, context.getText(textRes), Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, int textRes, int duration) {
        return normal(context, context.getText(textRes), duration);
    }

    public static Toast normal(Context context, CharSequence text, int duration) {
        Config config = Config.get();
        if (!config.mAllowQueue && sLast != null) {
            sLast.cancel();
        }
        Toast toast = Toast.makeText(context, text, duration);
        // Apps targeting Android 11 or later get null here for text toasts, so alpha and typeface
        // are then not applied, unlike XToast, which shows its own inflated view.
        View view = toast.getView();
        if (view != null) {
            view.setAlpha(config.mAlpha / 255f);
            TextView message = view.findViewById(android.R.id.message);
            if (message != null && config.mTypeface != null) {
                message.setTypeface(config.mTypeface);
            }
        }
        sLast = toast;
        return toast;
    }

    public static Toast error(Context context, CharSequence text) {
        return normal(context, text);
    }

    public static Toast error(Context context, int textRes) {
        return normal(context, textRes);
    }

    public static Toast error(Context context, CharSequence text, int duration) {
        return normal(context, text, duration);
    }

    public static Toast error(Context context, int textRes, int duration) {
        return normal(context, textRes, duration);
    }

    public static Toast success(Context context, CharSequence text) {
        return normal(context, text);
    }

    public static Toast success(Context context, int textRes) {
        return normal(context, textRes);
    }

    public static Toast success(Context context, CharSequence text, int duration) {
        return normal(context, text, duration);
    }

    public static Toast success(Context context, int textRes, int duration) {
        return normal(context, textRes, duration);
    }

    public static Toast info(Context context, CharSequence text) {
        return normal(context, text);
    }

    public static Toast info(Context context, int textRes) {
        return normal(context, textRes);
    }

    public static Toast info(Context context, CharSequence text, int duration) {
        return normal(context, text, duration);
    }

    public static Toast info(Context context, int textRes, int duration) {
        return normal(context, textRes, duration);
    }

    public static Toast warning(Context context, CharSequence text) {
        return normal(context, text);
    }

    public static Toast warning(Context context, int textRes) {
        return normal(context, textRes);
    }

    public static Toast warning(Context context, CharSequence text, int duration) {
        return normal(context, text, duration);
    }

    public static Toast warning(Context context, int textRes, int duration) {
        return normal(context, textRes, duration);
    }

    public static class Config {
        private static final Config INSTANCE = new Config();
        private int mAlpha = 255;
        private Typeface mTypeface;
        private boolean mAllowQueue = true;

        public static Config get() {
            return INSTANCE;
        }

        public Config setAlpha(int alpha) {
            mAlpha = alpha;
            return this;
        }

        public Config setToastTypeface(Typeface typeface) {
            mTypeface = typeface;
            return this;
        }

        public Config allowQueue(boolean allowQueue) {
            mAllowQueue = allowQueue;
            return this;
        }
    }
}
