/*
 * Stand-in for the UT SDK's com.ut.device.UTDevice (outside SDK, served by no reachable registry),
 * written from its caller ApmReporter: getUtdid gives a stable per-install device id, made once and
 * kept in SharedPreferences.
 */
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public final class UTDevice {
    private static final String PREFS = "ut_device";
    private static final String KEY_UTDID = "utdid";

    private UTDevice() {
    }

    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String utdid = prefs.getString(KEY_UTDID, null);
        if (utdid == null || utdid.isEmpty()) {
            byte[] bytes = new byte[18];
            new SecureRandom().nextBytes(bytes);
            utdid = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
            prefs.edit().putString(KEY_UTDID, utdid).commit();
        }
        return utdid;
    }
}
