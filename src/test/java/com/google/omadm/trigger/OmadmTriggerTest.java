/*
 * Robolectric tests that send the broadcasts the trigger receivers listen for, then run the
 * JobIntentService work those receivers queue in SendNIService, and check the configuration-update
 * broadcasts ("sessions"), retry alarms and per-subscription preferences that result. setUp gives
 * one subscription, SUB, in slot 0 with a fixed card serial and a modem CI indicator of "MBN1".
 * ShadowWorkKeepingJobScheduler records queued work in a static list, and runQueuedWork drains
 * that list in order. Each broadcast idles the main looper so the receivers run before the
 * assertions. RadioConfigCommands is one shared map of CI indicators per subscription, which tests
 * change to act as the modem.
 */
package com.google.omadm.trigger;

import static android.os.Looper.getMainLooper;
import static android.telephony.SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.omadm.radioconfig.RadioConfigCommands;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Each job from the broadcast that Android sends to the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OmadmTriggerTest.ShadowWorkKeepingJobScheduler.class)
public class OmadmTriggerTest {
    private static final int SUB = 1;
    /**
     * Card serial that the TelephonyManager reports; sameCardAndNumber stores it as the last
     * session's card, so a later load looks like the same card.
     */
    private static final String ICCID = "89148000001234567890";

    /** Keeps the work that JobIntentService queues, which Robolectric's JobScheduler drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowWorkKeepingJobScheduler
            extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        // Static: JobIntentService keeps the JobScheduler of the first test that queued work.
        static final List<JobWorkItem> sWork = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Work is recorded before delegating, so the scheduler still holds the job and
            // runQueuedWork replays items in the order they were queued.
            sWork.add(work);
            return super.enqueue(job, work);
        }
    }

    private Application mApp;
    private TelephonyManager mTm;
    private ShadowAlarmManager mAlarms;
    private RadioConfigCommands mModem;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // sWork is static and outlives each test, so it is cleared here; otherwise work left over
        // from an earlier test would run in this one.
        ShadowWorkKeepingJobScheduler.sWork.clear();
        mApp = RuntimeEnvironment.getApplication();
        mTm = mApp.getSystemService(TelephonyManager.class);
        // Lookups by subscription id return this same TelephonyManager, so the setters below also
        // apply when code asks for SUB's manager.
        shadowOf(mTm).setTelephonyManagerForSubscriptionId(SUB, mTm);
        shadowOf(mTm).setActiveModemCount(1);
        shadowOf(mTm).setSimOperator("311480");
        shadowOf(mTm).setSimSerialNumber(ICCID);
        // Slot 0 matters to the legacy-key upgrade and to the boot flags, both of which are keyed
        // by slot.
        onSlot(0);
        mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        mModem = RadioConfigCommands.getInstance(mApp);
        // The instance is a singleton that survives between tests, so SUB's indicator is reset
        // here after tests that set it to null or "MBN2".
        mModem.setCiIndicator(SUB, "MBN1");
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    private void onSlot(int slot) {
        // Replaces the whole list of active subscriptions with one entry, which lets a test move
        // SUB to another slot.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB).setSimSlotIndex(slot)
                        .buildSubscriptionInfo());
    }

    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        // Without idling, the queued receivers would not run and every assertion would see the
        // state from before the broadcast.
        shadowOf(getMainLooper()).idle();
    }

    private static Intent forSub(String action) {
        return new Intent(action).putExtra(EXTRA_SUBSCRIPTION_INDEX, SUB);
    }

    private static Intent simState(String state) {
        return forSub("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state);
    }

    /** The host's part: runs the queued work in SendNIService, in order. */
    private void runQueuedWork() {
        SendNIService service = Robolectric.buildService(SendNIService.class).create().get();
        while (!ShadowWorkKeepingJobScheduler.sWork.isEmpty()) {
            // remove(0) keeps the order FIFO, and the loop re-checks for emptiness, so work queued
            // while handling an item also runs on the same service instance.
            service.onHandleWork(ShadowWorkKeepingJobScheduler.sWork.remove(0).getIntent());
        }
    }

    private List<Intent> sessions() {
        // getBroadcastIntents holds every broadcast sent during the test, so the size of this
        // filtered list is the total number of sessions so far.
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> "com.android.omadm.service.CONFIGURATION_UPDATE".equals(i.getAction()))
                .collect(Collectors.toList());
    }

    /** This card was seen in its slot, with the modem's number as the baseline. */
    private void sameCardAndNumber() {
        // With this baseline, a LOADED broadcast for the same card while the modem still reports
        // "MBN1" finds no change and schedules a retry instead of a session.
        VZWDMHelper.setLastSessionUicc(mApp, ICCID, SUB);
        VZWDMHelper.setLastSerialNumber(mApp, "MBN1", SUB);
    }

    private void fireRetryAlarm() {
        // Fires the earliest alarm, idles the looper so its broadcast is delivered, then runs
        // whatever work that broadcast queued.
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        runQueuedWork();
    }

    @Test
    public void simLoadedWithNewCardSendsSession() {
        broadcast(simState("LOADED"));
        // The loaded flag is already set by the receiver, before any queued work runs.
        assertTrue(VZWDMHelper.getSIMLoaded(mApp, SUB));
        runQueuedWork();

        assertEquals(1, sessions().size());
        Intent session = sessions().get(0);
        assertEquals(SUB, session.getIntExtra(EXTRA_SUBSCRIPTION_INDEX, -1));
        assertEquals("com.android.omadm.service", session.getComponent().getPackageName());
        // The indicator that was sent is kept as the number waiting for the session to finish.
        assertEquals("MBN1", VZWDMHelper.getRilNumWaitSessionDone(mApp, SUB));
    }

    @Test
    public void modemConfigChangeFoundByRetrySendsSession() {
        sameCardAndNumber();
        broadcast(simState("LOADED"));
        runQueuedWork();
        assertTrue(sessions().isEmpty());
        ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        // Expects a retry about 10 s out, with 1 s tolerance, because both times come from the
        // wall clock.
        assertEquals(10_000, alarm.triggerAtTime - System.currentTimeMillis(), 1_000);
        assertEquals(1, VZWDMHelper.getSelfTriggerCount(mApp, SUB));
        // A second SIM loading cancels only its own retry.
        shadowOf(mTm).setTelephonyManagerForSubscriptionId(2, mTm);
        // SUB's retry alarm is fired below through peekNextScheduledAlarm, so it must still be
        // scheduled after subscription 2 loads.
        broadcast(simState("LOADED").putExtra(EXTRA_SUBSCRIPTION_INDEX, 2));
        // Drops the work queued for subscription 2, so only the retry's work runs.
        ShadowWorkKeepingJobScheduler.sWork.clear();

        // The modem now reports a number different from the "MBN1" baseline, so the retry finds a
        // change.
        mModem.setCiIndicator(SUB, "MBN2");
        fireRetryAlarm();

        assertEquals(1, sessions().size());
        assertEquals("MBN2", VZWDMHelper.getRilNumWaitSessionDone(mApp, SUB));
        // Sending the session resets the self-trigger count.
        assertEquals(0, VZWDMHelper.getSelfTriggerCount(mApp, SUB));
    }

    @Test
    public void bootCompletedSendsSessionForLoadedSlotsWithNr() {
        shadowOf(mTm).setActiveModemCount(2); // slot 1 has no subscription
        VZWDMHelper.setSIMLoaded(mApp, true, SUB);
        VZWDMHelper.set5GNRSVCPref(mApp, true, SUB);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runQueuedWork();

        assertEquals(1, sessions().size());
        // Slot 0's boot flag is used up by its session, while slot 1, which has no subscription,
        // keeps its flag.
        assertFalse(VZWDMHelper.getBootCompleted(mApp, 0));
        assertTrue(VZWDMHelper.getBootCompleted(mApp, 1));
    }

    @Test
    public void sessionDoneMakesSameCardAndNumberSendNothing() {
        broadcast(simState("LOADED"));
        runQueuedWork();
        // Marks the session done, so "MBN1" becomes the baseline; the second load therefore sends
        // nothing and counts one self-trigger.
        broadcast(forSub("com.android.omadm.config.update.done"));
        broadcast(simState("LOADED"));
        runQueuedWork();

        assertEquals(1, sessions().size());
        assertEquals(1, VZWDMHelper.getSelfTriggerCount(mApp, SUB));
    }

    @Test
    public void nrStatusIsStoredPerSubscription() {
        broadcast(forSub("com.android.sdm.plugins.dcmo.UPDATE_NRSTATUS")
                .putExtra("nr_enabled", true));
        // The flag is stored under SUB only; the next subscription id still reads false.
        assertTrue(VZWDMHelper.get5GNRSVCPref(mApp, SUB));
        assertFalse(VZWDMHelper.get5GNRSVCPref(mApp, SUB + 1));
    }

    @Test
    public void factoryResetAsksForModemResetAndLogsOutcome() {
        broadcast(new Intent("android.intent.action.MASTER_CLEAR_NOTIFICATION"));
        // Under Robolectric the reset is expected to fail, and the first log line for that tag
        // reports it.
        assertEquals("NV factory reset failed.",
                ShadowLog.getLogsForTag("NvRestoreReceiver").get(0).msg);
    }

    @Test
    public void upgradeMovesLegacyKeysToSlotZeroSubscription() {
        // Unsuffixed legacy keys: the stored serial equals the modem's "MBN1" and SUB is in slot
        // 0, so they move to SUB's keys and "keep_ril_serial_number" is removed.
        mPrefs.edit().putString("serial_number", "MBN1").putInt("self_trigger_count", 3)
                .putString("keep_ril_serial_number", "MBN0").apply();
        broadcast(simState("LOADED"));
        runQueuedWork();

        assertEquals("MBN1", mPrefs.getString("serial_number_" + SUB, null));
        assertEquals(3, mPrefs.getInt("self_trigger_count_" + SUB, 0));
        assertFalse(mPrefs.contains("serial_number"));
        assertFalse(mPrefs.contains("self_trigger_count"));
        assertFalse(mPrefs.contains("keep_ril_serial_number"));
    }

    @Test
    public void upgradeKeepsLegacyKeysOnMismatchOrOtherSlot() {
        // "MBN0" does not match the modem's "MBN1", so the legacy key stays.
        mPrefs.edit().putString("serial_number", "MBN0").apply();
        VZWDMHelper.copyOldSharedPreference(mApp, mModem, SUB);
        assertTrue(mPrefs.contains("serial_number"));

        mPrefs.edit().putString("serial_number", "MBN1").apply();
        // The serial now matches, but SUB sits in slot 1, so nothing is copied and the legacy key
        // stays.
        onSlot(1);
        VZWDMHelper.copyOldSharedPreference(mApp, mModem, SUB);
        assertTrue(mPrefs.contains("serial_number"));
        assertFalse(mPrefs.contains("serial_number_" + SUB));
    }

    @Test
    public void verizonByOperatorOrImsiPrefixAndCellcomByGid1() {
        assertTrue(VZWDMHelper.isVZW(mApp, SUB));
        // With the operator empty, isVZW falls back to the subscriber-id prefix: the first id
        // below passes, and a different prefix or an empty id fails.
        shadowOf(mTm).setSimOperator("");
        shadowOf(mTm).setSubscriberId("310004123456789");
        assertTrue(VZWDMHelper.isVZW(mApp, SUB));
        shadowOf(mTm).setSubscriberId("310260123456789");
        assertFalse(VZWDMHelper.isVZW(mApp, SUB));
        shadowOf(mTm).setSubscriberId("");
        assertFalse(VZWDMHelper.isVZW(mApp, SUB));

        shadowOf(mTm).setSimOperator("311850");
        assertTrue(VZWDMHelper.isCellcom(mApp, SUB));
        shadowOf(mTm).setSimOperator("310599");
        assertFalse(VZWDMHelper.isCellcom(mApp, SUB));
        // Setting this GID1 value makes isCellcom true even with an operator it rejected.
        shadowOf(mTm).setGroupIdLevel1("BA00040000000000");
        assertTrue(VZWDMHelper.isCellcom(mApp, SUB));
    }

    @Test
    public void otherSimsAndStatesAreIgnored() {
        // ABSENT changes nothing; the later LOADED comes from an operator the carrier check
        // rejects, so no flag is set and no session is sent.
        broadcast(simState("ABSENT"));
        shadowOf(mTm).setSimOperator("310260");
        broadcast(simState("LOADED"));
        runQueuedWork();

        assertFalse(VZWDMHelper.getSIMLoaded(mApp, SUB));
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void sameCardLoadedAfterBootWithNrSendsSession() {
        sameCardAndNumber();
        // A pending boot flag for slot 0 together with the NR preference makes even a same-card
        // load send a session, with no retry alarm and the boot flag cleared.
        VZWDMHelper.setBootCompleted(mApp, true, 0);
        VZWDMHelper.set5GNRSVCPref(mApp, true, SUB);
        broadcast(simState("LOADED"));
        runQueuedWork();

        assertEquals(1, sessions().size());
        assertNull(mAlarms.peekNextScheduledAlarm());
        assertFalse(VZWDMHelper.getBootCompleted(mApp, 0));
    }

    @Test
    public void failedModemReadSendsWithoutBaselineAndKeepsOne() {
        mModem.setCiIndicator(SUB, null);
        // With no modem number and no baseline, a session is still sent and "None" is recorded as
        // the pending number.
        assertTrue(VZWDMHelper.sendCINotify(mApp, mModem, SUB));
        assertEquals("None", VZWDMHelper.getRilNumWaitSessionDone(mApp, SUB));

        VZWDMHelper.setLastSerialNumber(mApp, "MBN1", SUB);
        // Once a baseline exists, a failed read (null) no longer sends.
        assertFalse(VZWDMHelper.sendCINotify(mApp, mModem, SUB));
    }

    @Test
    public void retriesStopAfterNine() {
        sameCardAndNumber();
        broadcast(simState("LOADED"));
        runQueuedWork();
        int retries = 0;
        // The cap of 20 stops the loop if alarms never end; the test expects exactly nine fires,
        // after which retrying stops and the count returns to 0.
        while (mAlarms.peekNextScheduledAlarm() != null && retries < 20) {
            fireRetryAlarm();
            retries++;
        }

        assertEquals(9, retries);
        assertTrue(sessions().isEmpty());
        assertEquals(0, VZWDMHelper.getSelfTriggerCount(mApp, SUB));
    }
}
