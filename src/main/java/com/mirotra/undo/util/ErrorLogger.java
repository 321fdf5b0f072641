package com.mirotra.undo.util;

import android.util.Log;

public class ErrorLogger {
    public static void log(Throwable e) {
        Log.e("com.mirotra.undo", "error", e);
    }
}
