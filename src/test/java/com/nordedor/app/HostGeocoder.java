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

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return answer;
    }

    @Resetter
    public static void reset() {
        answer = new ArrayList<>();
    }
}
