/*
 * Builds a request that only holds test device ids, gender and birthday in public fields; nothing
 * is sent or checked.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for an ad request: it only carries the settings the app gives it. */
public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public final List<String> testDevices;
    public final int gender;
    public final Date birthday;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        gender = builder.gender;
        birthday = builder.birthday;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private int gender;
        private Date birthday;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
