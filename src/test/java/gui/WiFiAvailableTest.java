package gui;

import static gui.Device.await;
import static gui.Device.click;
import static gui.Device.connect;
import static gui.Device.follow;
import static gui.Device.iconOf;
import static gui.Device.idle;
import static gui.Device.inRange;
import static gui.Device.open;
import static gui.Device.save;
import static gui.Device.scan;
import static gui.Device.screenOf;
import static gui.Device.started;
import static gui.Device.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.os.AsyncTask;
import android.net.wifi.WifiConfiguration;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import help.HelpWiFiAvailable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tmb.wifi.locater.R;

@RunWith(RobolectricTestRunner.class)
public class WiFiAvailableTest {

    private int home;

    @After
    public void close() {
        Device.closeAll();
    }

    @Before
    public void networksInRange() throws Exception {
        home = save("Home", "WPA");
        inRange(scan("Home", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
                scan("Home", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 5180),
                scan("Cafe", "bb:00:00:00:00:01", "[ESS]", -60, 2412),
                scan("", "cc:00:00:00:00:01", "[ESS]", -40, 2412),
                scan("Corp", "dd:00:00:00:00:01", "[WPA2-EAP-CCMP][ESS]", -65, 5500),
                scan("Guest", "ee:00:00:00:00:01", "[WPA-PSK-TKIP][ESS]", -80, 2462),
                scan("Cafe", "bb:00:00:00:00:02", "[ESS]", -85, 2437),
                scan("Cafe", "bb:00:00:00:00:03", "[ESS]", -90, 2462),
                scan("", "cc:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -95, 2412));
        connect("Home", "aa:00:00:00:00:01", home, -50, "192.168.1.20");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private ActivityWiFiAvailable openNearbyList() {
        Main main = Robolectric.setupActivity(Main.class);
        click(screenOf(main), "prefWifiSaved");
        ActivityWiFiSaved saved = follow(main, ActivityWiFiSaved.class);
        click(screenOf(saved), "prefWifiAvailable");
        return follow(saved, ActivityWiFiAvailable.class);
    }

    private static List<String> rows(PreferenceFragment list) {
        List<String> rows = new ArrayList<>();
        android.preference.PreferenceGroup category = (android.preference.PreferenceGroup) list.getPreferenceScreen().getPreference(0);
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            Preference row = category.getPreference(i);
            rows.add(row.getTitle() + "|" + row.getSummary());
        }
        return rows;
    }

    private static Menu menuOf(ActivityWiFiAvailable activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String title(PreferenceFragment list) {
        return list.getPreferenceScreen().getPreference(0).getTitle().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOneRowPerNetworkWithFiltersStoredAndRefreshed() throws Exception {
        ActivityWiFiAvailable activity = openNearbyList();
        PreferenceFragment list = screenOf(activity);
        assertEquals("Nearby networks (4)", title(list));
        assertEquals(List.of("Home|connected", "Cafe|", "Corp|", "Guest|"), rows(list));
        assertEquals(R.drawable.enc_green_4, iconOf(list.findPreference("1")));
        assertEquals(R.drawable.open_red_3, iconOf(list.findPreference("2")));
        assertEquals(R.drawable.enc_green5_3, iconOf(list.findPreference("3")));

        Menu menu = menuOf(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.menuWIFIAvailable_justOpen));
        assertEquals(List.of("Cafe|"), rows(list));
        assertEquals("Nearby networks (" + rows(list).size() + ")", title(list));
        activity.onOptionsItemSelected(menu.findItem(R.id.menuWIFIAvailable_justOpen));
        activity.onOptionsItemSelected(menu.findItem(R.id.menuWIFIAvailable_showAll));
        assertEquals("Nearby networks (9)", title(list));
        activity.onOptionsItemSelected(menu.findItem(R.id.menuWIFIAvailable_showBSSID));
        assertTrue(rows(list).contains("Home|aa:00:00:00:00:02  (saved)"));
        assertTrue(rows(list).contains("Cafe|bb:00:00:00:00:01"));
        activity.onOptionsItemSelected(menu.findItem(R.id.menuWIFIAvailable_highlightSaved));
        assertEquals(R.drawable.enc_blue5_3, iconOf(list.findPreference("4")));
        assertEquals(R.drawable.enc_orange_2, iconOf(list.findPreference("5")));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("checkedHighlightSaved", false));

        ActivityWiFiAvailable again = open(ActivityWiFiAvailable.class, null);
        assertTrue(menuOf(again).findItem(R.id.menuWIFIAvailable_showAll).isChecked());
        assertFalse(menuOf(again).findItem(R.id.menuWIFIAvailable_justOpen).isChecked());
        assertEquals("Nearby networks (9)", title(screenOf(again)));

        inRange(scan("Cafe", "bb:00:00:00:00:01", "[ESS]", -60, 2412));
        await(() -> title(list).equals("Nearby networks (1)"), 8000);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuWIFIAvailable_help));
        HelpWiFiAvailable help = follow(activity, HelpWiFiAvailable.class);
        assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().startsWith("Nearby networks"));
    }

    @Test
    public void hintsForWifiOffLocationOffAndRefusedPermission() {
        wifi().setWifiEnabled(false);
        PreferenceFragment list = screenOf(openNearbyList());
        assertEquals(List.of("Wi-Fi is off|Tap to switch Wi-Fi on"), rows(list));
        click(list, "noWifi");
        assertTrue(wifi().isWifiEnabled());

        inRange();
        LocationManager location = (LocationManager) list.getActivity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        started();
        ((WiFiAvailable) list).getWifiList();
        assertEquals("Location is off", list.findPreference("noWifi").getTitle().toString());
        assertEquals(List.of(Notification_EnableLocation.class.getName()), started());
        ((WiFiAvailable) list).getWifiList();
        assertEquals(List.of(), started());
        click(list, "noWifi");
        assertEquals(List.of(Settings.ACTION_LOCATION_SOURCE_SETTINGS), started());

        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.onRequestPermissionsResult(65536, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ((WiFiAvailable) list).getWifiList();
        assertEquals("Location permission refused", list.findPreference("noWifi").getTitle().toString());
        click(list, "noWifi");
        assertEquals(List.of(PackageManager.ACTION_REQUEST_PERMISSIONS, Notification_PermissionLocation.class.getName()), started());
    }

    @Test
    public void permissionNoticeIsShownBeforeTheRequest() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openNearbyList();
        List<String> started = started();
        assertTrue(started.contains(Notification_PermissionLocation.class.getName()));
        assertTrue(started.contains(PackageManager.ACTION_REQUEST_PERMISSIONS));
        Notification_PermissionLocation notice = Robolectric.setupActivity(Notification_PermissionLocation.class);
        notice.findViewById(R.id.close_button).performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void detailsOfTheConnectedNetworkAndIgnore() {
        PreferenceFragment list = screenOf(openNearbyList());
        click(list, "1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Home (connected)", shadowOf(dialog).getTitle().toString());
        assertEquals("Security: WPA2", text(dialog, R.id.wifi_sec));
        assertEquals("Signal: -50 dBm (75%)", text(dialog, R.id.wifi_signal));
        assertEquals("BSSID: aa:00:00:00:00:01", text(dialog, R.id.wifi_bssid));
        assertEquals("Frequency: 2437 Mhz  (channel 6)", text(dialog, R.id.wifi_freq));
        assertEquals("Connections: 0", text(dialog, R.id.wifi_connect_counter));
        assertEquals("IP address: 192.168.1.20", text(dialog, R.id.wifi_ip));
        assertEquals("Gateway: 192.168.1.1", text(dialog, R.id.wifi_gateway));
        assertEquals("Disconnect", text(dialog, R.id.button_connect));
        dialog.findViewById(R.id.checkbox_ignore).performClick();
        assertFalse(shadowOf(wifi()).isNetworkEnabled(home));
        assertTrue(new database.DBHandler(list.getActivity()).getDataIgnoreWiFiByWiFiName("Home"));

        click(list, "2");
        Dialog cafe = ShadowDialog.getLatestDialog();
        assertEquals("Cafe", shadowOf(cafe).getTitle().toString());
        assertEquals(View.GONE, cafe.findViewById(R.id.wifi_ip).getVisibility());
        assertEquals(View.GONE, cafe.findViewById(R.id.checkbox_ignore).getVisibility());
        wifi().setWifiEnabled(false);
        cafe.findViewById(R.id.button_connect).performClick();
        assertEquals("Wi-Fi is switched off.", text(cafe, R.id.wifi_passsword_text));
    }

    /** Taps a nearby network and its connect button, answering a password dialog. */
    private static void connectTo(PreferenceFragment list, String key) throws Exception {
        connect("Other", "ff:00:00:00:00:01", -1, -50, null);
        click(list, key);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_connect).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        EditText edit = password.findViewById(R.id.wifi_password_edit);
        if (edit != null && edit.getVisibility() == View.VISIBLE) {
            edit.setText("pass1234");
            password.findViewById(R.id.button_connect_password).performClick();
        }
    }

    /** Waits for the connect task to end, with the connection it then finds. */
    private static void attempt(PreferenceFragment list, String ssid, SupplicantState state, String ip) throws Exception {
        String bssid = null;
        for (ScanResult result : wifi().getScanResults()) {
            bssid = bssid == null && result.SSID.equals(ssid) ? result.BSSID : bssid;
        }
        connect(ssid, bssid, configured(ssid).networkId, -60, ip);
        shadowOf(wifi().getConnectionInfo()).setSupplicantState(state);
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(list, "waiterConnect");
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 30000);
    }

    private static WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    @Test
    public void connectsToSavedOpenAndPasswordNetworks() throws Exception {
        PreferenceFragment list = screenOf(openNearbyList());
        connectTo(list, "1");
        assertTrue(shadowOf(wifi()).isNetworkEnabled(home));
        attempt(list, "Home", SupplicantState.COMPLETED, "192.168.1.20");
        assertTrue(rows(list).contains("Home|connected"));

        connectTo(list, "2");
        assertTrue(configured("Cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        attempt(list, "Cafe", SupplicantState.COMPLETED, "10.0.0.5");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        connectTo(list, "5");
        assertEquals("\"pass1234\"", configured("Guest").preSharedKey);
        attempt(list, "Guest", SupplicantState.COMPLETED, "10.0.0.6");

        connectTo(list, "3");
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.wifi_passsword_text).startsWith("Enterprise (EAP)"));
        assertNull(configured("Corp"));
    }

    @Test
    public void aFailedCancelledOrWifiOffAttemptRemovesTheAddedNetwork() throws Exception {
        PreferenceFragment list = screenOf(openNearbyList());
        connectTo(list, "2");
        attempt(list, "Cafe", SupplicantState.DISCONNECTED, null);
        assertNull(configured("Cafe"));
        assertEquals("The connection failed.", text(ShadowDialog.getLatestDialog(), R.id.wifi_passsword_text));

        connectTo(list, "2");
        attempt(list, "Cafe", SupplicantState.SCANNING, null);
        assertNull(configured("Cafe"));
        assertEquals("The connection failed.", text(ShadowDialog.getLatestDialog(), R.id.wifi_passsword_text));

        connectTo(list, "2");
        connect("Cafe", "bb:00:00:00:00:01", configured("Cafe").networkId, -60, null);
        shadowOf(wifi().getConnectionInfo()).setSupplicantState(SupplicantState.ASSOCIATING);
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 3000);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting to Cafe ...", shadowOf(progress).getTitle().toString());
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        attempt(list, "Cafe", SupplicantState.ASSOCIATING, null);
        assertNull(configured("Cafe"));

        connectTo(list, "2");
        wifi().setWifiEnabled(false);
        attempt(list, "Cafe", SupplicantState.ASSOCIATING, null);
        assertNull(configured("Cafe"));
        assertEquals("Wi-Fi is switched off.", text(ShadowDialog.getLatestDialog(), R.id.wifi_passsword_text));
    }

    @Test
    public void securityChannelAndIconRules() {
        assertEquals("WEP", WiFiAvailable.getSecurity(scan("a", "b", "[WEP][ESS]", -50, 2412)));
        assertEquals("WPA/WPA2", WiFiAvailable.getSecurity(scan("a", "b", "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]", -50, 2412)));
        assertEquals("EAP", WiFiAvailable.getSecurity(scan("a", "b", "[WPA2-EAP-CCMP][ESS]", -50, 2412)));
        assertEquals("WPA2", WiFiAvailable.getSecurity(scan("a", "b", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        assertEquals("WPA", WiFiAvailable.getSecurity(scan("a", "b", "[WPA-PSK-TKIP][ESS]", -50, 2412)));
        assertEquals("OPEN", WiFiAvailable.getSecurity(scan("a", "b", "[ESS]", -50, 2412)));

        assertEquals(1, WiFiAvailable.convertFrequencyToChannel(2412));
        assertEquals(13, WiFiAvailable.convertFrequencyToChannel(2472));
        assertEquals(36, WiFiAvailable.convertFrequencyToChannel(5180));
        assertEquals(165, WiFiAvailable.convertFrequencyToChannel(5825));
        assertEquals(-1, WiFiAvailable.convertFrequencyToChannel(5900));

        Preference pref = new Preference(RuntimeEnvironment.getApplication());
        IconSetter icons = new IconSetter();
        int[][] cases = {
            {70, 2999, R.drawable.enc_green_4}, {69, 3000, R.drawable.enc_green5_3},
            {40, 2412, R.drawable.enc_green_3}, {39, 5180, R.drawable.enc_green5_2},
            {20, 2412, R.drawable.enc_green_2}, {-5, 5180, R.drawable.enc_green5_1}};
        for (int[] c : cases) {
            icons.setIcon(pref, "WPA2", c[0], c[1], false, false);
            assertEquals(c[2], iconOf(pref));
        }
        icons.setIcon(pref, "WPA/WPA2", 10, 2412, false, false);
        assertEquals(R.drawable.enc_green_1, iconOf(pref));
        icons.setIcon(pref, "WPA", 10, 2412, false, false);
        assertEquals(R.drawable.enc_orange_1, iconOf(pref));
        icons.setIcon(pref, "WEP", 80, 5180, false, false);
        assertEquals(R.drawable.enc_orange5_4, iconOf(pref));
        icons.setIcon(pref, "OPEN", 50, 5180, false, false);
        assertEquals(R.drawable.open_red5_3, iconOf(pref));
        icons.setIcon(pref, "WEP", 50, 2412, true, false);
        assertEquals(R.drawable.enc_blue_3, iconOf(pref));
        icons.setIcon(pref, "OPEN", 25, 2412, false, true);
        assertEquals(R.drawable.open_blue_2, iconOf(pref));
    }
}
