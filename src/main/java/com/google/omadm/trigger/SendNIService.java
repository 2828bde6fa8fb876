/*
 * Runs, on a JobIntentService worker thread, the work that the SIM, boot and self-trigger
 * receivers enqueue, dispatching on the intent action. A SIM load sends a DM CI session when the
 * ICCID differs from the last session's, or when the SIM-loaded, boot-completed and 5G NR flags
 * are all set. Otherwise it compares the RIL CI number with the stored one and, while they match,
 * reschedules itself through an alarm up to a bounded count, which is also what a self-trigger
 * runs. Boot completion scans every active slot for the same flag combination. All state lives in
 * the default SharedPreferences through VZWDMHelper.
 */
package com.google.omadm.trigger;

import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;

import com.android.omadm.radioconfig.RadioConfigCommands;

/**
 * Service to check VZW CI commands.
 * Work is enqueued by the receivers and handled in the background.
 */
public class SendNIService extends JobIntentService {
    /**
     * Created lazily by getRadioConfig from the application context; null until a handler first
     * needs it.
     */
    private RadioConfigCommands mRadioConfig;
    private Context mContext;

    // Enqueue some work to do a background task at some later time.
    static void enqueueWork(Context context, Intent intent) {
        // Every action enqueued here shares this one job ID.
        enqueueWork(context, SendNIService.class, 1984, intent);
    }

    private RadioConfigCommands getRadioConfig() {
        if (mRadioConfig == null) {
            mRadioConfig = RadioConfigCommands.getInstance(mContext);
        }
        return mRadioConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleWork runs, since getRadioConfig and every handler read it.
        mContext = getApplicationContext();
    }

    // Gets called on a background thread for each enqueued work item.
    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.SIM_STATE_CHANGED")){
            handleSimLoaded(intent);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            handleBootComplete();
        } else if (action.equals("android.intent.action.SELF_TRIGGER")) {
            handleSelfTrigger(intent);
        }
    }

    private void handleSimLoaded(Intent intent) {
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());

        // Legacy preference keys are migrated before any check, so the checks below read the
        // per-subscription values.
        VZWDMHelper.copyOldSharedPreference(mContext, getRadioConfig(), subId);

        // isIccIdChanged runs first and, when true, also parks the RIL number; the || then skips
        // the flag check.
        if (VZWDMHelper.isIccIdChanged(mContext, getRadioConfig(), subId)
                || isSimLoadedAndBootCompleted(subId)) {
            // Send DM session if ICCID changed or SIM is loaded after boot.
            VZWDMHelper.sendCISession(mContext, subId);
            VZWDMHelper.setSIMLoaded(mContext, false, subId);
            // Boot-completed flags are keyed by slot rather than subscription, so subId is mapped
            // to its slot index before clearing.
            VZWDMHelper.setBootCompleted(mContext, false, SubscriptionManager.getSlotIndex(subId));
        } else {
            triggerCIWhenMBNChanged(subId);
        }
    }

    private void handleBootComplete() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);

        SubscriptionManager sm = (SubscriptionManager) mContext.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // Only slots holding a valid subscription are checked; each slot whose flags are all set
        // gets a session and has both flags cleared.
        for (int slotId= 0; slotId < tm.getActiveModemCount(); slotId++) {
            int subId = sm.getSubscriptionId(slotId);
            if (SubscriptionManager.isValidSubscriptionId(subId)
                    && isSimLoadedAndBootCompleted(subId)) {
                VZWDMHelper.sendCISession(mContext, subId);
                VZWDMHelper.setSIMLoaded(mContext, false, subId);
                VZWDMHelper.setBootCompleted(mContext, false, slotId);
            }
        }
    }

    private void handleSelfTrigger(Intent intent) {
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultSubscriptionId());
        triggerCIWhenMBNChanged(subId);
    }


    private void triggerCIWhenMBNChanged(int subId) {
        int count = VZWDMHelper.getSelfTriggerCount(mContext, subId);
        VZWDMHelper.logd("SELF_TRIGGER - count : " + count, subId);

        // Counts 0 through 8 each attempt a check, so an unchanged number schedules nine alarms;
        // the run that reads count 9 logs finished and resets the count to 0.
        if (count <= 8) {
            /* check whether MBN(serial number plugged) has changed */
            if (VZWDMHelper.sendCINotify(mContext, getRadioConfig(), subId)) {
                VZWDMHelper.setSIMLoaded(mContext, false, subId);
                VZWDMHelper.setBootCompleted(mContext, false, SubscriptionManager.getSlotIndex(subId));
            } else {
                // Number unchanged: schedule another run in 10 seconds and return early, so the
                // count is incremented instead of reset.
                VZWDMHelper.selfTrigger(mContext, subId);
                VZWDMHelper.setSelfTriggerCount(mContext, count + 1, subId);
                return;
            }
        } else {
            VZWDMHelper.logd("SELF_TRIGGER - finished", subId);
        }
        // Reached after a session was sent or the limit was hit, so the next cycle starts counting
        // from 0.
        VZWDMHelper.setSelfTriggerCount(mContext, 0, subId);
    }

    /**
     * All three flags must be true; the 5G NR preference defaults to false, so a subscription that
     * never got an NR status update never passes.
     */
    private boolean isSimLoadedAndBootCompleted(int subId) {
        int slotId = SubscriptionManager.getSlotIndex(subId);
        boolean isSimLoaded = VZWDMHelper.getSIMLoaded(mContext, subId);
        boolean isBootCompleted = VZWDMHelper.getBootCompleted(mContext, slotId);
        boolean nrStatus = VZWDMHelper.get5GNRSVCPref(mContext, subId);
        VZWDMHelper.logd("sim loaded: " + isSimLoaded + " boot completed: " + isBootCompleted
                + " 5GNRSVC: " + nrStatus, subId);
        return isSimLoaded && isBootCompleted && nrStatus;
    }
}
