/*
 * Reads and writes one boolean, sms_consent_granted, in the callback_access_onboarding_v1
 * preferences. It reads false when the flag was never set. setGranted commits synchronously, so a
 * following isGranted sees the new value. compareChars orders by UTF-16 code unit.
 */
package unnamed;

import android.content.Context;

/**
 * The user's SMS consent flag, plus comparison helpers and the profile versions per SDK level.
 */
public final class ConsentStore {
    public static final byte[] versionForSdk29 = {'0', '1', '0', 0};
    public static final byte[] versionForSdk31 = {'0', '1', '5', 0};

    public static boolean isGranted(Context context) {
        return context.getSharedPreferences("callback_access_onboarding_v1", 0).getBoolean("sms_consent_granted", false);
    }

    public static void setGranted(Context context, boolean granted) {
        context.getSharedPreferences("callback_access_onboarding_v1", 0).edit().putBoolean("sms_consent_granted", granted).commit();
    }

    public static int compareChars(char a, char b) {
        return Character.compare(a, b);
    }
}
