/*
 * On the factory-reset notification intent, asks TelephonyManager to reset the radio configuration
 * and logs the reported outcome; other actions are ignored.
 */
package com.google.omadm.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Receiver to receive intent when NV should be restored to default state.
 */
public class NvRestoreReceiver extends BroadcastReceiver {
    private static final String TAG = "NvRestoreReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (Intent.ACTION_MASTER_CLEAR_NOTIFICATION.equals(action)) {
            // The outcome is only logged; nothing is retried or reported back to the sender.
            if (telephonyManager.resetRadioConfig()) {
                Log.d(TAG, "NV factory reset succeeded.");
            } else {
                Log.d(TAG, "NV factory reset failed.");
            }
        }
    }
}
