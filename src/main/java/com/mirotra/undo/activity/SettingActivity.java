package com.mirotra.undo.activity;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.base.BasePreferenceActivity;
import com.mirotra.undo.data.SettingsManager;

import java.util.ArrayList;

public class SettingActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        final MultiSelectListPreference blacklist = (MultiSelectListPreference) findPreference("pref_blacklist");
        addBackgroundThreadTask(msg -> {
            PackageManager packageManager = getPackageManager();
            ArrayList<AppInfo> apps = new ArrayList<>();
            for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
                apps.add(new AppInfo(packageManager, info));
            }
            AppInfo.sortByName(apps);
            final String[] names = new String[apps.size()];
            final String[] packages = new String[apps.size()];
            for (int i = 0; i < apps.size(); i++) {
                names[i] = apps.get(i).appName;
                packages[i] = apps.get(i).packageName;
            }
            addUIThreadTask(() -> {
                blacklist.setEntries(names);
                blacklist.setEntryValues(packages);
            });
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SettingsManager.getInstance(this).reload();
    }
}
