/*
 * Stand-in for the vendor radio config library, which reads the modem over the radio interface.
 * The modem is a device, so this one only holds each subscription's CI indicator (the serial
 * number of the loaded modem configuration, MBN); setCiIndicator plays the modem loading one.
 */
package com.android.omadm.radioconfig;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RadioConfigCommands {
    private static final RadioConfigCommands sInstance = new RadioConfigCommands();

    private final Map<Integer, String> mCiIndicators = new HashMap<>();

    public static RadioConfigCommands getInstance(Context context) {
        return sInstance;
    }

    /** The CI indicator that the modem holds for this subscription, or null when it holds none. */
    public synchronized String getCiIndicator(int subId) {
        return mCiIndicators.get(subId);
    }

    public synchronized void setCiIndicator(int subId, String value) {
        mCiIndicators.put(subId, value);
    }
}
