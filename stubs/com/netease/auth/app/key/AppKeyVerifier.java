// Stand-in for the app key check, whose server can't be had here. It always refuses: verify returns
// false and verified is never set by it.
package com.netease.auth.app.key;

import android.content.Context;

public class AppKeyVerifier {
    public static boolean verified;

    public static void init(Context context) {
    }

    public static boolean verify(String appKey) {
        return false;
    }
}
