package com.mirotra.undo.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.base.BaseActivity;
import com.mirotra.undo.data.SettingsManager;

import billing.Store;

/** Says that Pro is needed and offers the purchase through the store. */
public class PurchaseProActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_pro);
    }

    public void onPurchaseClick(View view) {
        if (Store.purchase("pro")) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_purchased_pro", true).apply();
            SettingsManager.getInstance(context).reload();
            finish();
        } else {
            Toast.makeText(context, R.string.toast_purchase_unpaid, Toast.LENGTH_SHORT).show();
        }
    }
}
