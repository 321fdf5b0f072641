/*
 * Without the intent_smile extra this sets the pro and timeline preferences, shows a donate view
 * when the is_chinese string resource is "true", and reloads the SettingsManager singleton 600 ms
 * later so it reads the new flags; with the extra it only shows a smiley message. The donate
 * action opens a payment app or, if that fails, sends a local broadcast, then copies an account to
 * the clipboard.
 */
package com.mirotra.undo.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirotra.undo.R;
import com.mirotra.undo.activity.base.BaseActivity;
import com.mirotra.undo.data.SettingsManager;

import java.util.Objects;

public class V2exPurchaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2ex_purchase);
        Intent intent = getIntent();
        if (intent.getBooleanExtra("intent_smile", false)) {
            ((TextView) findViewById(R.id.v2ex_message)).setText(":)");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean("pref_purchased_pro", true).putBoolean("pref_enable_timeline", true).apply();
            if (Objects.equals(getString(R.string.is_chinese), "true"))
                findViewById(R.id.v2ex_donate).setVisibility(View.VISIBLE);

            callDelayed(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    SettingsManager.getInstance(context).reload();
                    return false;
                }
            }, 600);
        }
    }

    /**
     * Returning false shows no options menu on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Tries to launch a payment app by package name and sends a local broadcast if starting it
     * throws; either way it shows the account in a toast, copies it to the clipboard and finishes.
     */
    public void onDonateClick(View view) {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.eg.android.AlipayGphone"));
        } catch (Exception e) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_receiver_action"));
        }
        Toast.makeText(context, getString(R.string.toast_go_donate_activity_v2ex_purchase, "donor@payments.example"), Toast.LENGTH_LONG).show();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText("donor@payments.example");
        finish();
    }

    /**
     * Finishes and removes the whole task, not just this activity.
     */
    public void onOkClick(View view) {
        finishAndRemoveTask();
    }
}
