/*
 * Handles the broadcast that a DM configuration session finished, for the intent's subscription
 * or, without the extra, the default subscription.
 */
package com.google.omadm.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * Receiver to receive DM session done message. WARNING: Blocks until done
 * handling the intent. This should complete more or less immediately.
 */
public class DMConfigDoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        if (action.equals("com.android.omadm.config.update.done")) {
            String serialNumber = VZWDMHelper.getRilNumWaitSessionDone(context, subId);
            VZWDMHelper.logd("receive DM_SERVICE_CONFIG_UPDATE_DONE. CurrentNumber:"
                    + serialNumber, subId);
            // The number parked when the session started becomes the last serial number, and the
            // SIM's current serial becomes the last session UICC, so later sendCINotify or
            // isIccIdChanged calls see no change until one of them differs.
            VZWDMHelper.setLastSerialNumber(context, serialNumber, subId);
            VZWDMHelper.setLastSessionUicc(context,
                    context.getSystemService(TelephonyManager.class)
                            .createForSubscriptionId(subId).getSimSerialNumber(), subId);
        }
    }
}
