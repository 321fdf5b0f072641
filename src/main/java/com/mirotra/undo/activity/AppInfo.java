/*
 * Holds one installed app's package name, label and icon, read from the PackageManager when
 * constructed, plus a selection flag that starts false. sortByName orders a list of these by
 * label, ignoring case.
 */
package com.mirotra.undo.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class AppInfo {
    boolean isSelected = false;
    String packageName;
    String appName;
    Drawable appIcon;

    public AppInfo(PackageManager packageManager,ApplicationInfo applicationInfo) {
        packageName=applicationInfo.packageName;
        CharSequence label= packageManager.getApplicationLabel(applicationInfo);
        // A null label becomes an empty string, so compareToIgnoreCase in sortByName never
        // receives null.
        appName=label==null?"":String.valueOf(label);
        appIcon=packageManager.getApplicationIcon(applicationInfo);
    }
    /**
     * Sorts the given list in place and returns that same list, not a copy.
     */
    public static ArrayList<AppInfo> sortByName(ArrayList<AppInfo> appInfoList){
        Collections.sort(appInfoList, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.appName.compareToIgnoreCase(rhs.appName);
            }
        });
        return appInfoList;
    }
}
