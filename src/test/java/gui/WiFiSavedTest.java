/*
 * Robolectric tests that drive the saved-network list reached from the main preference screen.
 * They check the list's header, icons and summaries, the Wi-Fi-off hint, and the details dialog
 * with its per-BSSID counters, ignore box and removal, plus password display, sharing and QR
 * encoding when root is given. Every test starts from the same setup in saveNetworks: three saved
 * networks, two of them in range, with Home connected. Root is simulated by pointing the static
 * MainPreferenceScreen.supplicantFile at a temporary file; otherwise it points at a path that does
 * not exist. Screens are reached by clicking preferences by key and following the activity that
 * was started.
 */
package gui;

import static gui.Device.await;
import static gui.Device.click;
import static gui.Device.connect;
import static gui.Device.follow;
import static gui.Device.iconOf;
import static gui.Device.idle;
import static gui.Device.inRange;
import static gui.Device.save;
import static gui.Device.scan;
import static gui.Device.screenOf;
import static gui.Device.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import database.DBHandler;

import help.HelpWifiSaved;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

import tmb.wifi.locater.R;

@RunWith(RobolectricTestRunner.class)
public class WiFiSavedTest {

    /**
     * Network id that save returns for Home; the ignore test checks through it that Home's network
     * is disabled and then enabled again.
     */
    private int home;

    /**
     * Runs after each test so that Device.closeAll is called before the next saveNetworks setup.
     */
    @After
    public void close() {
        Device.closeAll();
    }

    @Before
    public void saveNetworks() throws Exception {
        // The list keys asserted in the tests follow this save order: "0" is Home, "1" is Cafe and
        // "2" is Old.
        home = save("Home", "WPA");
        save("Cafe", "OPEN");
        save("Old", "WEP");
        // Home is heard at -88 dBm on 5180 MHz and Cafe at -40 dBm on 2412 MHz, while Old is left
        // out of range, which is why its icon starts as the grey level-0 drawable.
        inRange(scan("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -88, 5180),
                scan("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -40, 2412));
        // Home is connected at the same -88 dBm, so its summary reads "connected".
        connect("Home", "aa:bb:cc:dd:ee:01", home, -88, "192.168.1.20");
        // Without a readable supplicant file no passwords can be read, so the show-password switch
        // stays hidden; root() overrides this path for one test.
        MainPreferenceScreen.supplicantFile = "/nonexistent/wpa_supplicant.conf";
    }

    /**
     * Each test reaches the list this way: Main is built, its "prefWifiSaved" preference is
     * clicked, and the started ActivityWiFiSaved is followed.
     */
    private ActivityWiFiSaved openSavedList() {
        Main main = Robolectric.setupActivity(Main.class);
        click(screenOf(main), "prefWifiSaved");
        return follow(main, ActivityWiFiSaved.class);
    }

    /** Gives root: su reads this supplicant configuration. */
    private static void root(String config) throws Exception {
        File supplicant = File.createTempFile("wpa_supplicant", ".conf");
        Files.write(supplicant.toPath(), config.getBytes());
        // The field is static, so the temporary path stays in effect until the next @Before resets
        // it.
        MainPreferenceScreen.supplicantFile = supplicant.getPath();
    }

    /**
     * Clicking a network's preference opens its details; the dialog is read back as the latest one
     * recorded by ShadowDialog.
     */
    private Dialog details(PreferenceFragment list, String key) {
        click(list, key);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsSavedNetworksWithIconsAndRefreshes() throws Exception {
        ActivityWiFiSaved activity = openSavedList();
        PreferenceFragment list = screenOf(activity);
        // Preference 0 is a header that counts all three saved networks, whether or not they are
        // in range.
        assertEquals("Saved networks (3)", list.getPreferenceScreen().getPreference(0).getTitle().toString());
        Preference homePref = list.findPreference("0");
        assertEquals("Home", homePref.getTitle().toString());
        assertEquals("connected", homePref.getSummary().toString());
        // The connected, in-range open and out-of-range networks each get a different drawable,
        // and only the connected network gets a non-empty summary.
        assertEquals(R.drawable.enc_green5_1, iconOf(homePref));
        assertEquals(R.drawable.open_red_4, iconOf(list.findPreference("1")));
        assertEquals("", list.findPreference("1").getSummary().toString());
        assertEquals(R.drawable.enc_grey_0, iconOf(list.findPreference("2")));
        // No supplicant file is readable here, so the show-password switch is absent.
        assertNull(list.findPreference("extras_showPassword"));

        // The new scan holds only Old, so once the list refreshes (await polls for up to 8000 ms)
        // Old becomes orange and Cafe, now out of range, falls to the grey open icon.
        inRange(scan("Old", "aa:bb:cc:dd:ee:03", "[WEP]", -60, 2437));
        await(() -> iconOf(list.findPreference("2")) == R.drawable.enc_orange_3, 8000);
        assertEquals(R.drawable.open_grey_0, iconOf(list.findPreference("1")));

        // The help menu item opens HelpWifiSaved, and the "prefWifiAvailable" preference starts
        // ActivityWiFiAvailable.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuWIFISaved_help));
        HelpWifiSaved help = follow(activity, HelpWifiSaved.class);
        assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().startsWith("Saved networks"));
        click(screenOf(activity), "prefWifiAvailable");
        assertEquals(ActivityWiFiAvailable.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiOffShowsAHintThatSwitchesItOn() throws Exception {
        // Root is given here, but with Wi-Fi disabled the list shows the "noWifi" hint.
        root("network={\n\tssid=\"Home\"\n\tpsk=\"secret1\"\n}\n");
        wifi().setWifiEnabled(false);
        PreferenceFragment list = screenOf(openSavedList());
        assertEquals("Wi-Fi is off", list.findPreference("noWifi").getTitle().toString());
        // The show-password switch is present because root was given; clicking the hint afterwards
        // switches Wi-Fi back on.
        click(list, "extras_showPassword");
        click(list, "noWifi");
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void detailsIgnoreCountersAndDelete() throws Exception {
        // Two counters for Home on different BSSIDs, 3 and 1, appear as one line each: the BSSID
        // in upper case, an arrow, a tab, then the count.
        new DBHandler(org.robolectric.RuntimeEnvironment.getApplication())
                .addDataSavedWifi("Home", "", "", "aa:bb:cc:dd:ee:01", "", 3);
        new DBHandler(org.robolectric.RuntimeEnvironment.getApplication())
                .addDataSavedWifi("Home", "", "", "aa:bb:cc:dd:ee:02", "", 1);
        ActivityWiFiSaved activity = openSavedList();
        PreferenceFragment list = screenOf(activity);
        Dialog dialog = details(list, "0");
        assertEquals("AA:BB:CC:DD:EE:01 \u2192 \t3\nAA:BB:CC:DD:EE:02 \u2192 \t1", ((TextView) dialog.findViewById(R.id.wifi_connect_counter)).getText().toString());
        // Without root both the share button and the QR image are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_share).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.qrcodeImage).getVisibility());

        CheckBox ignore = dialog.findViewById(R.id.checkbox_ignore);
        DBHandler db = new DBHandler(activity);
        // The first click stores the ignore flag for "Home" and disables its network id; the
        // second click undoes both.
        ignore.performClick();
        assertTrue(db.getDataIgnoreWiFiByWiFiName("Home"));
        assertFalse(shadowOf(wifi()).isNetworkEnabled(home));
        ignore.performClick();
        assertFalse(db.getDataIgnoreWiFiByWiFiName("Home"));
        assertTrue(shadowOf(wifi()).isNetworkEnabled(home));

        dialog.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.isShowing());
        Dialog cafe = details(list, "1");
        // Cafe has no counter rows, so the placeholder text is shown instead.
        assertEquals("No connection recorded yet", ((TextView) cafe.findViewById(R.id.wifi_connect_counter)).getText().toString());

        // Removal asks for confirmation first; the checks run after the positive button and
        // idle().
        cafe.findViewById(R.id.button_remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only Home and Old remain. The removal succeeded, so Notification_WiFiPasswordDeleting is
        // not started, and the debug file in external storage logs the deletion.
        assertEquals(2, wifi().getConfiguredNetworks().size());
        assertFalse(MainPreferenceScreen.getNetworksName().contains("Cafe"));
        assertFalse(Device.started().contains(Notification_WiFiPasswordDeleting.class.getName()));
        String debugFile = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "wifi-locater-debug.txt").toPath()));
        assertTrue(debugFile.contains("* Deleting WiFi: 1"));
    }

    /**
     * Shadow whose removeNetwork returns false, so removals report failure and the network stays
     * configured.
     */
    @Implements(WifiManager.class)
    public static class KeepingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean removeNetwork(int netId) {
            return false;
        }
    }

    /**
     * When removing Cafe fails, Notification_WiFiPasswordDeleting opens, and its yes button starts
     * the system Wi-Fi settings action.
     */
    @Test
    @Config(shadows = KeepingWifiManager.class)
    public void aNetworkThatTheSystemKeepsSendsToTheSettings() {
        ActivityWiFiSaved activity = openSavedList();
        details(screenOf(activity), "1").findViewById(R.id.button_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Notification_WiFiPasswordDeleting notice = follow(activity, Notification_WiFiPasswordDeleting.class);
        notice.findViewById(R.id.yes_button).performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(notice).getNextStartedActivity().getAction());
    }

    @Test
    public void withRootPasswordsAreShownSharedAndEncodedAsQrCode() throws Exception {
        // The file has a WPA-PSK block for Home, a WEP block for Old and a line outside any
        // network block; Cafe has no block, so its password summary stays empty.
        root("ctrl_interface=/data/misc/wifi/sockets\n"
                + "network={\n\tssid=\"Home\"\n\tpsk=\"secret1\"\n\tkey_mgmt=WPA-PSK\n}\n"
                + "network={\n\tssid=\"Old\"\n\tkey_mgmt=NONE\n\twep_key0=\"abcde\"\n}\n");
        PreferenceFragment list = screenOf(openSavedList());

        // With the switch on, the summaries show the passwords instead of the connection state.
        click(list, "extras_showPassword");
        CharSequence homePassword = list.findPreference("0").getSummary();
        assertEquals("secret1", homePassword.toString());
        // The whole seven-character password "secret1" carries exactly one CustomTypefaceSpan.
        assertEquals(1, ((Spanned) homePassword).getSpans(0, 7, CustomTypefaceSpan.class).length);
        assertEquals("", list.findPreference("1").getSummary().toString());
        assertEquals("abcde", list.findPreference("2").getSummary().toString());

        // With root the share button is visible; it starts a chooser whose EXTRA_INTENT is a
        // text/plain intent carrying the password.
        Dialog dialog = details(list, "0");
        dialog.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(list.getActivity()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("secret1", share.getStringExtra(Intent.EXTRA_TEXT));

        // The QR bitmap's pixels are decoded with ZXing's QRCodeReader, and the text must hold the
        // SSID, the WPA type and the password in the WIFI: format.
        Bitmap qr = ((BitmapDrawable) ((ImageButton) dialog.findViewById(R.id.qrcodeImage)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("WIFI:S:Home;T:WPA;P:secret1;", payload);
    }
}
