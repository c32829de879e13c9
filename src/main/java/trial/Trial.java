/*
 * Trial helpers: build a device identifier by hashing the Android ID, read a stored trial-over
 * flag, and turn a string into the lowercase hex of its digest.
 */
package trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Trial {

    public static boolean isTrial = false;
    public static String expirationDate = "2017-08-20 09:50:00";

    public static void setDeviceID(Context context) {
    }

    public static String getDeviceId(Context context) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // A fixed tag is prefixed to the hex hash of the Android ID to form the identifier.
            String serial = "v4_3_";
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                serial += sha512(android_id);

        return serial;
    }

    public static boolean shortCheckTrialEnd(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key falls back to "1", so the trial counts as over until some other value has
        // been stored.
        String trial = sharedPrefs.getString("trial", "1");
        boolean trialEnd = false;
        if (trial.equals("1")) { // 1 = Trial over
            trialEnd = true;
        }

        return trialEnd;
    }

    public static boolean checkTrialEnd(final Context context, Preference preference) {
        return true;
    }

    public static String sha512(String input) {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // If the digest algorithm is unavailable, the input is returned unhashed.
            return input;
        }
        // getBytes uses the platform default charset, so the same text can give different bytes,
        // and a different hash, under another charset.
        byte[] result = mDigest.digest(input.getBytes());
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < result.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the low two, padding
            // with a zero: byte 0x0a gives 266, "10a", then "0a"; byte -1 masks to 255, gives 511,
            // "1ff", then "ff".
            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
