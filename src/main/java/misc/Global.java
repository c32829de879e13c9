/*
 * Holds static flags and receiver instances shared by the service and the broadcast receivers, so
 * they outlive any single component instance. An instance wraps a context only to pick the app
 * theme from a stored preference.
 */
package misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import broadcastreceiver.ScreenOffBroadcastReceiver;
import broadcastreceiver.ScreenOnBroadcastReceiver;

import tmb.wifi.locater.R;

public class Global {

    public static boolean isFreeVersion = false;

    public static boolean isScreenOnReceiverRegistered = false;
    /**
     * Kept here so UpdateService.onCreate can unregister the previous instance before it registers
     * a new one.
     */
    public static ScreenOnBroadcastReceiver screenOnReceiver = null;

    public static boolean isRegisteredScreenOffReceiver = false;
    public static ScreenOffBroadcastReceiver screenOffReceiver = null;

    public static boolean isAppActivatedByUser = true;

    public static boolean callFromScreenOffReceiver = true;

    public static boolean wifiIsConnected = false;

    public static boolean lostWifiConnection = false;

    /**
     * Guard read by UpdateService.onStartCommand: set when a run starts and cleared when it ends,
     * so overlapping start requests are skipped.
     */
    public static boolean serviceIsRunning = false;

    public static boolean startServiceInForeground = false;

    public static boolean displayOffWifiOffAlarm = false;

    public Global(Context context) {
        this.context = context;
    }

    private Context context;

    public int getTheme() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The default is true, so the dark theme applies until the user clears this checkbox.
        final boolean changeTheme = sharedPrefs.getBoolean("checkbox_changeThemeToDark", true);

        int appTheme = R.style.BaseAppTheme;
        if (changeTheme) {
            appTheme = R.style.DarkAppTheme;
        }

        return appTheme;
    }

}
