package com.mirotra.undo.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/** One app's records of one day, oldest first. */
public class ClipCard {
    private final String packageName;
    final List<EditRecord> records = new ArrayList<>();

    ClipCard(String packageName) {
        this.packageName = packageName;
    }

    public String getKey() {
        return packageName + "@" + getDate().getTime();
    }

    /** The time of its newest record. */
    public Date getDate() {
        return records.get(records.size() - 1).getTime();
    }

    public String getPackageName() {
        return packageName;
    }

    public List<EditRecord> getRecords() {
        return records;
    }

    /** Emits the app's icon, loaded off the main thread. */
    public Observable<Drawable> loadIcon(Context context) {
        return Observable.fromCallable(() -> context.getPackageManager().getApplicationIcon(packageName))
                .subscribeOn(Schedulers.io());
    }
}
