package gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Drives the device through Robolectric's shadows and the app's screens, as a user would. */
public class Device {

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Saves a network: kind is WPA, EAP, WEP or OPEN. Returns its id. */
    public static int save(String ssid, String kind) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (kind.equals("WPA")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (kind.equals("EAP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        } else if (kind.equals("WEP")) {
            config.wepKeys[0] = "\"abcde\"";
        }
        return wifi().addNetwork(config);
    }

    public static ScanResult scan(String ssid, String bssid, String capabilities, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency);
    }

    public static void inRange(ScanResult... results) {
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
    }

    /** Connects to a network; a null ip leaves it without an address. */
    public static void connect(String ssid, String bssid, int networkId, int rssi, String ip) throws UnknownHostException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        if (ip != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        }
        shadowOf(wifi()).setConnectionInfo(info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most the given time. */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static PreferenceFragment screenOf(Activity activity) {
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    public static void click(PreferenceFragment screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        idle();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(expected.getName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return open(expected, intent);
    }

    /** Starts an activity that closeAll destroys; a null intent names just its class. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    /** Destroys the activities that follow and open started, which ends their refresh tasks. */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** The activities started since the last call, by class name or action. */
    public static List<String> started() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return started;
    }

    public static int iconOf(Preference pref) {
        return ReflectionHelpers.getField(pref, "mIconResId");
    }
}
