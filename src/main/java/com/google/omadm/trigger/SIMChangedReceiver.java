package com.google.omadm.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Receiver to listen for SIM change events. WARNING: Blocks until done handling the intent.
 * This should complete more or less immediately.
 */
public class SIMChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            String state = intent.getStringExtra("ss");
            int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                    SubscriptionManager.getDefaultSubscriptionId());

            VZWDMHelper.logd("SIMChangedReceiver : " + state, subId);

            // Every state other than LOADED returns here, before any stored state changes.
            if (!state.equals("LOADED")) {
                // Wait for ICC_LOADED state.
                return;
            }

            // Cancel self-retrigger as we will look at current state
            VZWDMHelper.cancelSelfTrigger(context, subId);

            // After receiving ICC_LOADED state, set self-retrigger count to 0
            VZWDMHelper.setSelfTriggerCount(context, 0, subId);

            // Retries were already cancelled and the count zeroed above, so a card failing both
            // checks leaves the counter at 0.
            if (!VZWDMHelper.isVZW(context, subId)
                    && !VZWDMHelper.isCellcom(context, subId)) {
                VZWDMHelper.logd("SIMChangedReceiver : Not VZW SIM - ignored", subId);
                return;
            }

            // Now this is VZW SIM
            VZWDMHelper.setSIMLoaded(context, true, subId);
            VZWDMHelper.logd("SIM_STATE_CHANGED received: VZW SIM", subId);


            // Hand the work off to SendNIService
            Intent workIntent = new Intent();
            // The SIM-loaded flag was set before queueing, so handleBootComplete can also see it
            // if boot handling runs later.
            workIntent.setAction("android.intent.action.SIM_STATE_CHANGED");
            workIntent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
            try {
                // An enqueue failure is only logged; the flag stays set and nothing requeues this
                // intent.
                SendNIService.enqueueWork(context, workIntent);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.e("OemDmTrigger", "Failed to enqueue work: " + e.getMessage());
            }

        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("OemDmTrigger", "BOOT_COMPLETED received");

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // Boot flags are keyed by slot index, 0 to getActiveModemCount() - 1, matching how
            // SendNIService reads them through getSlotIndex.
            for (int slotId= 0; slotId < telephonyManager.getActiveModemCount(); slotId++) {
                VZWDMHelper.setBootCompleted(context, true, slotId);
            }
            // Hand the work off to SendNIService
            Intent workIntent = new Intent();
            // No subId extra: handleBootComplete walks every slot itself.
            workIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
            try {
                SendNIService.enqueueWork(context, workIntent);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.e("OemDmTrigger", "Failed to enqueue work: " + e.getMessage());
            }
        }
    }
}
