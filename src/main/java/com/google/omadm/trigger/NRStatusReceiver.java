package com.google.omadm.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.util.Log;

/**
 * Receiver to receive NR status update intent. WARNING: Blocks until done handling the
 * intent. This should complete more or less immediately.
 */

public class NRStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        if (action.equals("com.android.sdm.plugins.dcmo.UPDATE_NRSTATUS")) {
            // A missing extra reads as false, and a false preference keeps
            // isSimLoadedAndBootCompleted false, so no session starts from the boot or SIM-loaded
            // path.
            boolean nrStatus = intent.getBooleanExtra("nr_enabled",
                    false);
            Log.d("NRStatusReceiver", "Update nrStatus: " + nrStatus);
            VZWDMHelper.set5GNRSVCPref(context, nrStatus, subId);
        }
    }
}
