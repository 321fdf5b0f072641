package com.github.orangegangsters.lollipin.lib.d;

import android.content.Context;

/**
 * Stand-in for the PIN-lock library's lock manager, which no registry here serves. It is written
 * from MyApplication's own calls and under the names MyApplication uses: the singleton keeps the
 * lock screen's activity class it is given and hands out the lock's configuration. It does not
 * rebuild a lock.
 */
public class d {
    private static d instance;
    private Context context;
    private Class<?> lockActivity;
    private final a_2 config = new a_2();

    /** The one lock manager. */
    public static synchronized d a() {
        if (instance == null) instance = new d();
        return instance;
    }

    /** Registers the lock screen's activity class. */
    public void a(Context context, Class<?> lockActivity) {
        this.context = context;
        this.lockActivity = lockActivity;
    }

    /** The lock's configuration. */
    public a_2 b() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public Class<?> getLockActivity() {
        return lockActivity;
    }
}
