/*
 * Opens the purchase screen whenever this receiver gets a broadcast, whatever the intent holds.
 */
package com.mirotra.undo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mirotra.undo.activity.V2exPurchaseActivity;

public class SecretCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("com.mirotra.undo", "secret code received!");

        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        context.startActivity(
                new Intent(context, V2exPurchaseActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );
    }

}
