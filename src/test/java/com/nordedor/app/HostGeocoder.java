/*
 * A Robolectric shadow for Geocoder.getFromLocation that replays shared static state. Tests set
 * answer and failures, every lookup records its thread in caller, and reset puts all three back
 * between tests.
 */
package com.nordedor.app;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/** The geocoder service's answer, which is the host's part: every Geocoder gives the addresses set here. */
@Implements(Geocoder.class)
public class HostGeocoder {

    static List<Address> answer = new ArrayList<>();
    /** How many lookups from the next one on find nothing before the answer is given. */
    static int failures;
    /** The thread that asked last. */
    static volatile Thread caller;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        caller = Thread.currentThread();
        // With failures at 2, the first two lookups return fresh empty lists and the third returns
        // answer itself, not a copy.
        if (failures == 0) return answer;
        failures--;
        return new ArrayList<>();
    }

    @Resetter
    public static void reset() {
        answer = new ArrayList<>();
        failures = 0;
        caller = null;
    }
}
