/*
 * Static helpers shared by the receivers and SendNIService: carrier checks on the SIM, the
 * decision whether to send a DM CI session, the 10-second self-trigger alarm, and getters and
 * setters for state in the default SharedPreferences. Most keys carry the subscription ID as a
 * suffix, while the last session UICC and boot-completed keys carry the slot index. The CI check
 * reads a number from RadioConfigCommands and compares it with the last stored serial number. When
 * they differ it broadcasts a configuration-update intent and parks the new number until
 * DMConfigDoneReceiver promotes it.
 */
package com.google.omadm.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.omadm.radioconfig.RadioConfigCommands;

abstract class VZWDMHelper {

    // Verify if the SIM of this subscription belongs to Verizon
    public static boolean isVZW(Context ctx, int subId) {
        String vzwPlmns[];
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(
                Context.TELEPHONY_SERVICE);

        // A per-subscription view, so the operator and subscriber ID come from this subId's SIM,
        // not the default one.
        TelephonyManager telephonyManagerSubId = tm.createForSubscriptionId(subId);

        String simOperator = telephonyManagerSubId.getSimOperator();
        String imsi = telephonyManagerSubId.getSubscriberId();

        if (!TextUtils.isEmpty(simOperator)) {
            VZWDMHelper.logd("simOperator: " + simOperator, subId);
        }

        if (!TextUtils.isEmpty(imsi) && imsi.length() > 5) {
            VZWDMHelper.logd("IMSI start with : " + imsi.substring(0, 5), subId);
        }

        // With neither value readable there is nothing to match, so the SIM counts as not
        // matching.
        if (TextUtils.isEmpty(simOperator) && TextUtils.isEmpty(imsi))
            return false;

        // Each entry of the resource array may match the whole SIM operator string or a prefix of
        // the IMSI.
        vzwPlmns = ctx.getResources().getStringArray(R.array.supported_plmns);

        for (String plmn : vzwPlmns) {
            // && binds tighter than ||, so this reads as (operator equals plmn) or (IMSI starts
            // with plmn); an empty array falls through to false.
            if (!TextUtils.isEmpty(simOperator) && simOperator.equals(plmn) ||
                    !TextUtils.isEmpty(imsi) && imsi.startsWith(plmn)) {
                VZWDMHelper.logd("Verizon UICC", subId);
                return true;
            }
        }

        return false;
    }

    /**
     * Matches two operator codes alone, and three more only when GID1 equals the given value;
     * equals is called on the constants, so a null operator or GID1 just fails to match.
     */
    public static boolean isCellcom(Context ctx, int subId) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager telephonyManagerSubId = tm.createForSubscriptionId(subId);
        String simOperator = telephonyManagerSubId.getSimOperator();
        String groupIdLevel1 = telephonyManagerSubId.getGroupIdLevel1();
        logd("simOperator: " + simOperator + ", gid1:" + groupIdLevel1, subId);
        if ("310600".equals(simOperator)
                || "311850".equals(simOperator)
                || ("311480".equals(simOperator) && "BA00040000000000".equals(groupIdLevel1))
                || ("310599".equals(simOperator) && "BA00040000000000".equals(groupIdLevel1))
                || ("310590".equals(simOperator) && "BA00040000000000".equals(groupIdLevel1))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a session was sent. Example: a stored "None" always sends; stored "A"
     * with the RIL giving "A", or failing and falling back to "A", returns false; the RIL giving
     * "B" sends and parks "B".
     */
    public static boolean sendCINotify(Context ctx, RadioConfigCommands radioConfig,
            int subId) {
        String lastNumber = VZWDMHelper.getLastSerialNumber(ctx, subId);
        String currentNumber = getNumberFromRIL(radioConfig, lastNumber, subId);

        logd("LastNumber : " + lastNumber + " , currentNumber : " + currentNumber, subId);

        if (!lastNumber.equals("None") && lastNumber.equals(currentNumber)) {
            Log.d("OemDmTrigger", "No need for OMA-DM CI");
            return false;
        }

        // The broadcast goes out first, then the current number is parked; DMConfigDoneReceiver
        // later copies it into the last serial number.
        sendCISession(ctx, subId);
        // keep current number until the DM session is done
        setRilNumWaitSessionDone(ctx, currentNumber, subId);
        // reset SIMLoaded state after VZW DM started
        setSIMLoaded(ctx, false, subId);
        return true;
    }

    /**
     * Compares the SIM serial with the one stored when the last session finished, which defaults
     * to "None"; a null serial counts as unchanged. On a change it also parks the RIL number,
     * which the session that follows then completes with.
     */
    protected static boolean isIccIdChanged(Context ctx, RadioConfigCommands radioConfig, int subId) {
        String uicc = ctx.getSystemService(TelephonyManager.class)
                .createForSubscriptionId(subId).getSimSerialNumber();
        boolean ret = false;
        if (uicc != null
            && !uicc.equals(getLastSessionUicc(ctx, subId))) {
            logd("iccid change", subId);
            if (radioConfig != null) {
                String currentNumber, lastNumber = VZWDMHelper.getLastSerialNumber(ctx, subId);
                currentNumber = getNumberFromRIL(radioConfig, lastNumber, subId);
                setRilNumWaitSessionDone(ctx, currentNumber, subId);
            }
            ret = true;
        } else {
            logd("No iccid chang", subId);
        }
        return ret;
    }

    /**
     * Falls back to lastNumber when radioConfig is null or returns an empty value, so to callers a
     * RIL failure looks like an unchanged number.
     */
    private static String getNumberFromRIL(RadioConfigCommands radioConfig, String lastNumber,
            int subId) {
        String result = lastNumber;
        if (radioConfig != null) {
            String currentNumber = radioConfig.getCiIndicator(subId);
            if (TextUtils.isEmpty(currentNumber)) {
                logw("qcRilGetCiIndicator return fail", subId);
            } else {
                result = currentNumber;
            }
        } else {
            logw("radioConfigCommands is null", subId);
        }
        return result;
    }

    protected static void selfTrigger(Context ctx, int subId) {
        logd("Self Trigger VZW OMA-DM CI Check after 10 sec", subId);
        Intent intent = new Intent(ctx, SelfTriggerReceiver.class);
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
        // Request code subId and the same component give the PendingIntent that cancelSelfTrigger
        // also builds; extras take no part in that match.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, subId, intent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // Fires at wall-clock time now plus 10 000 ms, may fire while the device is idle, and
        // replaces any earlier alarm for this subId because the PendingIntent matches.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10*1000,
                pi); // self-trigger in 10sec
    }

    /**
     * AlarmManager.cancel matches by PendingIntent, so only this subscription's pending
     * self-trigger alarm is removed.
     */
    protected static void cancelSelfTrigger(Context ctx, int subId) {
        logd("Cancel Self Trigger", subId);
        Intent intent = new Intent(ctx, SelfTriggerReceiver.class);
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, subId, intent,
                PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    protected static void setLastSerialNumber(Context ctx, String value, int subId) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putString("serial_number_" + subId, value)
                .apply();
    }

    /**
     * The default "None" means no number was stored yet, which sendCINotify treats as changed.
     */
    private static String getLastSerialNumber(Context ctx, int subId) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("serial_number_" + subId , "None");
    }

    protected static void setSelfTriggerCount(Context ctx, int value, int subId) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putInt("self_trigger_count_" + subId, value)
                .apply();
    }

    /**
     * Defaults to 0, so a subscription with no saved count starts a fresh retry cycle.
     */
    protected static int getSelfTriggerCount(Context ctx, int subId) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getInt("self_trigger_count_" + subId , 0);
    }

    /**
     * Holds the number read when a session started; DMConfigDoneReceiver promotes it to the last
     * serial number.
     */
    private static void setRilNumWaitSessionDone(Context ctx, String value, int subId) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putString("keep_ril_serial_number_" + subId, value)
                .apply();
    }

    protected static String getRilNumWaitSessionDone(Context ctx, int subId) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("keep_ril_serial_number_" + subId,
                        "None");
    }

    /**
     * Keyed by slot index, so any subscription later placed in the same slot reads this value.
     */
    protected static void setLastSessionUicc(Context ctx, String value, int subId) {
        int slotId = SubscriptionManager.getSlotIndex(subId);
        PreferenceManager.getDefaultSharedPreferences(ctx)
            .edit()
            .putString("uiccid_" + slotId, value)
            .apply();
    }

    protected static String getLastSessionUicc(Context ctx, int subId) {
        int slotId = SubscriptionManager.getSlotIndex(subId);
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getString("uiccid_" + slotId , "None");
    }

    // send session for ci commands
    static void sendCISession(Context ctx, int subId) {
        // An explicit broadcast to a fixed receiver component carrying subId, a server ID and TYPE
        // 5; nothing here waits for the session or checks its outcome.
        logd("Broadcast intent for VZW OMA-DM CI", subId);
        Intent newIntent = new Intent("com.android.omadm.service.CONFIGURATION_UPDATE");
        newIntent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);
        newIntent.putExtra("ServerID", "com.vzwdmserver");
        newIntent.putExtra("TYPE", 5);
        newIntent.setComponent(new ComponentName(
                "com.android.omadm.service",
                "com.android.omadm.service.DMIntentReceiver"));
        ctx.sendBroadcast(newIntent);
    }

    protected static void set5GNRSVCPref(Context ctx, boolean nrStatus, int subId) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
            .edit()
            .putBoolean("nrsvc_enabled_" + subId, nrStatus)
            .apply();
    }

    /**
     * Defaults to false, which blocks the SIM-loaded and boot checks in SendNIService until an NR
     * status update sets it.
     */
    protected static boolean get5GNRSVCPref(Context ctx, int subId) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean("nrsvc_enabled_" + subId, false);
    }

    protected static boolean getSIMLoaded(Context ctx, int subId) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("sim_loaded_" + subId, false);
    }

    protected static void setSIMLoaded(Context ctx, boolean simLoaded, int subId) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putBoolean("sim_loaded_" + subId, simLoaded)
                .apply();
    }

    /**
     * Keyed by slot index, unlike the SIM-loaded flag, which is keyed by subscription.
     */
    protected static boolean getBootCompleted(Context ctx, int slotId) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("boot_completed_" + slotId, false);
    }

    protected static void setBootCompleted(Context ctx, boolean bootCompleted, int slotId) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putBoolean("boot_completed_" + slotId, bootCompleted)
                .apply();
    }

    static void logd(String logtext, int subId) {
        Log.d("OemDmTrigger", "[SUBID" + subId + "] " + logtext);
    }

    static void logw(String logtext, int subId) {
        Log.w("OemDmTrigger", "[SUBID" + subId + "] " + logtext);
    }

    // When updating to the multi-SIM version, copy the old shared preference keys
    // to the per-subscription keys.
    static void copyOldSharedPreference(Context ctx, RadioConfigCommands radioConfig, int subId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lastNumber = sp.getString("serial_number", "None");
        String currentNumber = getNumberFromRIL(radioConfig, lastNumber, subId);
        // Copies only when a legacy number exists, still equals the RIL value and subId sits in
        // slot 0; otherwise the legacy keys stay and are checked again on the next SIM load.
        if (!lastNumber.equals("None") && lastNumber.equals(currentNumber) &&
                SubscriptionManager.getSlotIndex(subId) == 0) {
            logd("upgrade to MSIM version and copy shared preference",
                    subId);
            setLastSerialNumber(ctx, lastNumber, subId);
            setSelfTriggerCount(ctx, sp.getInt("self_trigger_count", 0), subId);
            setRilNumWaitSessionDone(ctx, sp.getString(
                    "keep_ril_serial_number", "None"), subId);
            // Removing the legacy keys makes later calls read "None" and skip the copy.
            sp.edit()
                    .remove("serial_number")
                    .remove("self_trigger_count")
                    .remove("keep_ril_serial_number")
                    .apply();
        }
    }
}
