package com.mirotra.undo;

import com.mirotra.undo.data.ActionStore;
import com.mirotra.undo.data.RecordDatabase;
import com.mirotra.undo.data.SettingsManager;
import com.mirotra.undo.util.AppStarter;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: each test starts with fresh singletons. */
public final class Singletons {
    public static void reset() throws Exception {
        Field database = RecordDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) ((RecordDatabase) database.get(null)).close();
        clear(SettingsManager.class, "instance", null);
        clear(RecordDatabase.class, "instance", null);
        clear(ActionStore.class, "instance", null);
        clear(AppStarter.class, "started", false);
    }

    private static void clear(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
