/*
 * Robolectric tests for UpdateService, checked through the shadow WifiManager,
 * Global.serviceIsRunning, the latest toast and the DBHandler connection counters. The tests cover
 * switching Wi-Fi on and off around a wait, keeping it on for a known network, the conditions
 * under which Wi-Fi is left alone, and the move to a stronger access point with counting per
 * BSSID. Before each test shortWaits resets the static flags in Global and sets keyWaitOff to "1".
 * start() builds, creates and starts a fresh service, and several tests call it repeatedly to
 * rerun the service after changing preferences or Wi-Fi state.
 */
package wifi;

import static gui.Device.await;
import static gui.Device.connect;
import static gui.Device.inRange;
import static gui.Device.save;
import static gui.Device.scan;
import static gui.Device.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import database.DBHandler;

import misc.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * Both are bound to the Robolectric application, and the service reads the same default
     * preferences and database.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());

    @Before
    public void shortWaits() {
        // These Global fields are static and would otherwise carry over from an earlier test.
        Global.serviceIsRunning = false;
        Global.isAppActivatedByUser = true;
        Global.startServiceInForeground = false;
        prefs.edit().putString("keyWaitOff", "1").commit();
    }

    private static ServiceController<UpdateService> start() {
        // startCommand is passed flags 0 and start id 1.
        return Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
    }

    @Test
    public void withNoKnownNetworkInRangeWifiIsSwitchedOnThenOff() throws Exception {
        // Neighbour is saved but marked as ignored, so it does not keep Wi-Fi on, and its network
        // ends up disabled.
        int ignored = save("Neighbour", "WPA");
        db.addDataIgnoreWifi("Neighbour", ignored);
        // Autosync is on and master sync is enabled; the master sync setting is off again after
        // the service switches Wi-Fi off.
        prefs.edit().putBoolean("checkbox_autosync", true).commit();
        ContentResolver.setMasterSyncAutomatically(true);
        wifi().setWifiEnabled(false);
        // With this flag set, the service posts a foreground notification and the screen-off and
        // user-present receivers in Global are registered.
        Global.startServiceInForeground = true;

        UpdateService service = start().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).contains(Global.screenOffReceiver));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).contains(Global.screenOnReceiver));
        // Wi-Fi is switched on first; when the service stops, Wi-Fi is off again and a toast
        // explains why.
        await(() -> wifi().isWifiEnabled(), 8000);
        await(() -> !Global.serviceIsRunning, 8000);
        assertFalse(wifi().isWifiEnabled());
        assertFalse(shadowOf(wifi()).isNetworkEnabled(ignored));
        assertEquals("No known Wi-Fi in range: Wi-Fi switched off", ShadowToast.getTextOfLatestToast());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void aKnownNetworkKeepsWifiOnAndIsCounted() throws Exception {
        int home = save("Home", "WPA");
        // keyWaitOff "5" with notifications off: connecting to Home before the service stops keeps
        // Wi-Fi on, records 1 for that BSSID, and shows no toast.
        prefs.edit().putString("keyWaitOff", "5").putBoolean("checkbox_notification", false).commit();
        wifi().setWifiEnabled(false);
        start();
        await(() -> wifi().isWifiEnabled(), 8000);
        connect("Home", "aa:00:00:00:00:01", home, -50, "192.168.1.20");
        await(() -> !Global.serviceIsRunning, 8000);
        assertTrue(wifi().isWifiEnabled());
        assertTrue(Global.wifiIsConnected);
        assertEquals(1, db.getCounterSavedWifi("aa:00:00:00:00:01"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Implements(WifiManager.class)
    public static class HotspotWifiManager extends ShadowWifiManager {
        /**
         * Static, so the test sets it before start() and clears it afterwards.
         */
        static boolean hotspot;

        @Implementation
        protected boolean isWifiApEnabled() {
            return hotspot;
        }
    }

    @Test
    @Config(shadows = HotspotWifiManager.class)
    public void notEnableAirplaneModeHotspotRefusalAndSwitchedOffUserLeaveWifiAlone() throws Exception {
        // In each of the next three runs (notEnable on, airplane mode on, then the airplane-mode
        // preference off) the service ends at once without enabling Wi-Fi.
        prefs.edit().putBoolean("checkbox_notEnable", true).commit();
        start();
        assertFalse(wifi().isWifiEnabled());
        assertFalse(Global.serviceIsRunning);

        prefs.edit().putBoolean("checkbox_notEnable", false).commit();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        start();
        assertFalse(Global.serviceIsRunning);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        prefs.edit().putBoolean("checkbox_airplaneMode", false).commit();
        start();
        assertFalse(Global.serviceIsRunning);
        assertFalse(wifi().isWifiEnabled());

        // An active hotspot stops the service too, and when Wi-Fi cannot be modified the service
        // ends within 3000 ms with Wi-Fi still off.
        prefs.edit().putBoolean("checkbox_airplaneMode", true).commit();
        HotspotWifiManager.hotspot = true;
        start();
        HotspotWifiManager.hotspot = false;
        assertFalse(Global.serviceIsRunning);
        shadowOf(wifi()).setWifiModifiable(false);
        start();
        await(() -> !Global.serviceIsRunning, 3000);
        assertFalse(wifi().isWifiEnabled());
        shadowOf(wifi()).setWifiModifiable(true);

        // When the app was not activated by the user, Wi-Fi that is already on stays on even with
        // notEnable set.
        Global.isAppActivatedByUser = false;
        prefs.edit().putBoolean("checkbox_notEnable", true).commit();
        wifi().setWifiEnabled(true);
        start();
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void connectedMovesToAnAccessPointMoreThan10dBmStronger() throws Exception {
        // The connected access point is at -70 dBm and Home's second one at -59 dBm, 11 dB
        // stronger, but with checkbox_betterSignalCheck unset no network is enabled.
        int home = save("Home", "WPA");
        connect("Home", "aa:00:00:00:00:01", home, -70, "192.168.1.20");
        inRange(scan("Home", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -59, 2437));
        start();
        assertNull(shadowOf(wifi()).getLastEnabledNetwork());

        prefs.edit().putBoolean("checkbox_betterSignalCheck", true).commit();
        // With the check on, Home's second access point at -60 dBm is only 10 dB stronger than
        // -70, so no move happens; the stronger "Other" at -30 dBm is a different SSID.
        inRange(scan("Other", "bb:00:00:00:00:01", "[ESS]", -30, 2437), scan("Home", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437));
        start();
        assertNull(shadowOf(wifi()).getLastEnabledNetwork());

        // At -59 dBm the gain is 11 dB, more than 10, so Home's network is enabled, and the
        // counter for the BSSID it left reaches 1.
        inRange(scan("Home", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -59, 2437));
        start();
        assertEquals(home, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        await(() -> db.getCounterSavedWifi("aa:00:00:00:00:01") == 1, 3000);
        assertFalse(Global.serviceIsRunning);

        // Right after the disconnect the BSSID is a placeholder: counting waits off the main thread.
        connect("Home", "00:00:00:00:00:00", home, -70, "192.168.1.20");
        // start() must return within 5000 ms, and the count lands on the real BSSID once connect
        // reports it, within 15000 ms.
        long begin = System.currentTimeMillis();
        start();
        assertTrue(System.currentTimeMillis() - begin < 5000);
        connect("Home", "aa:00:00:00:00:02", home, -59, "192.168.1.20");
        await(() -> db.getCounterSavedWifi("aa:00:00:00:00:02") == 1, 15000);
    }
}
