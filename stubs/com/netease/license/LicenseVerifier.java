// Stand-in for the licence server's check, which can't be had here. It always refuses: verify
// returns false and verified is never set by it.
package com.netease.license;

import android.content.Context;

public class LicenseVerifier {
    public boolean verified;

    public static class Holder {
        public static final LicenseVerifier INSTANCE = new LicenseVerifier();
    }

    public void setContext(Context context) {
    }

    public boolean verify(String appKey) {
        return false;
    }
}
