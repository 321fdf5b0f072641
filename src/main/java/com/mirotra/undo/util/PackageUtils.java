package com.mirotra.undo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.text.DateFormat;
import java.util.Date;

public class PackageUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dpToPxFloat(context, dp));
    }

    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** A theme attribute's dimension in pixels. */
    public static int getAttrSize(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    /** The text cut to that many characters, with an ellipsis when it is longer. */
    public static String ellipsize(String text, int length) {
        return text.length() > length ? text.substring(0, length) + "…" : text;
    }

    /** Whether the enabled accessibility services include one of that package. */
    public static boolean isAccessibilityEnabled(Context context, String packageName) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null) return false;
        for (String service : services.split(":")) {
            if (service.startsWith(packageName + "/")) return true;
        }
        return false;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The floating bubble's own preferences, where it keeps its position. */
    public static SharedPreferences getLocalSharedPreferences(Context context) {
        return context.getSharedPreferences("floating_bubble", Context.MODE_PRIVATE);
    }

    /** Takes a card from its height to the target, with that elevation and side margins. */
    public static class ResizeAnimation extends Animation {
        private final View view;
        private final int startHeight, targetHeight, startMargin, targetMargin;
        private final float startElevation, targetElevation;

        public ResizeAnimation(View view, int height, float elevation, int margin) {
            this.view = view;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            startHeight = view.getHeight();
            targetHeight = height;
            startMargin = params.leftMargin;
            targetMargin = margin;
            startElevation = view.getElevation();
            targetElevation = elevation;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            int margin = (int) (startMargin + (targetMargin - startMargin) * interpolatedTime);
            params.setMargins(margin, params.topMargin, margin, params.bottomMargin);
            view.setElevation(startElevation + (targetElevation - startElevation) * interpolatedTime);
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
