package com.google.omadm.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;

/**
 * Receiver for the self-trigger alarm. WARNING: Blocks until done handling the intent.
 * This should complete more or less immediately.
 */
public class SelfTriggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());

        // The card is checked again when the alarm fires; a non-matching card ends the retry chain
        // here, leaving the stored count as it is.
        if (!VZWDMHelper.isVZW(context, subId)
                && !VZWDMHelper.isCellcom(context, subId)) {
            VZWDMHelper.logd("SELF_TRIGGER : Not VZW SIM - ignored", subId);
            return;
        }

        // Now this is VZW SIM
        VZWDMHelper.logd("SELF_TRIGGER : isVerizon", subId);

        // Hand the work off to SendNIService
        Intent workIntent = new Intent();
        // This action routes to handleSelfTrigger, which rechecks the RIL number and counts
        // retries.
        workIntent.setAction("android.intent.action.SELF_TRIGGER");
        workIntent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
        SendNIService.enqueueWork(context, workIntent);
    }
}
