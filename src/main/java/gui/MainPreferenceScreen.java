package gui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import misc.Global;

import tmb.wifi.locater.R;

import wifi.UpdateService;

/**
 * The main settings screen. It also keeps the configured networks as three parallel lists (name,
 * security, password) for WiFiSaved; the passwords are read with root only.
 */
public class MainPreferenceScreen extends PreferenceFragment {

    /**
     * The system's supplicant configuration, printed through su. Without root every password
     * stays empty.
     */
    static String supplicantFile = "/data/misc/wifi/wpa_supplicant.conf";

    private static WifiManager wifiMgr;
    private static boolean rootStatus = false;
    private static Vector<String> networksName = new Vector<String>();
    private static Vector<String> networksSecurity = new Vector<String>();
    private static Vector<String> networksPassword = new Vector<String>();

    public static Vector<String> getNetworksName() { return networksName; }
    public static Vector<String> getNetworksSecurity() { return networksSecurity; }
    public static Vector<String> getNetworksPassword() { return networksPassword; }
    public static boolean getRootStatus() { return rootStatus; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_main);

        wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        getAndSetSavedWIFIs();

        findPreference("checkbox_onoff").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Global.isAppActivatedByUser = (Boolean) newValue;
                if (Global.isAppActivatedByUser) {
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), UpdateService.class));
                }
                return true;
            }
        });

        findPreference("prefImportExport").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ImportExport.newInstance(getString(R.string.title_importExport)).show(getFragmentManager(), "importExport");
                return true;
            }
        });
    }

    /**
     * Reloads the three lists from the configured networks, one entry per network in the order
     * that WifiManager returns them.
     */
    public static void getAndSetSavedWIFIs() {
        Map<String, String> passwords = readSupplicantPasswords();
        rootStatus = passwords != null;

        networksName.clear();
        networksSecurity.clear();
        networksPassword.clear();
        List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();
        // null while Wi-Fi is off; the lists stay empty until Wi-Fi is switched on.
        for (int i = 0; configuredNetworks != null && i < configuredNetworks.size(); i++) {
            WifiConfiguration config = configuredNetworks.get(i);
            String name = unquote(config.SSID);
            networksName.add(name);

            if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                networksSecurity.add("WPA");
            } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                    || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                networksSecurity.add("EAP");
            } else if (config.wepKeys[0] != null) {
                networksSecurity.add("WEP");
            } else {
                networksSecurity.add("OPEN");
            }

            String password = rootStatus ? passwords.get(name) : null;
            networksPassword.add(password == null ? "" : password);
        }
    }

    /**
     * Asks su to print the supplicant configuration and maps each network block's ssid to its psk
     * or wep_key0. Returns null without root: no su, a refusal or a missing file.
     */
    private static Map<String, String> readSupplicantPasswords() {
        try {
            Process su = Runtime.getRuntime().exec(new String[]{"su", "-c", "cat " + supplicantFile});
            BufferedReader reader = new BufferedReader(new InputStreamReader(su.getInputStream()));
            Map<String, String> passwords = new HashMap<String, String>();
            String ssid = null;
            String password = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("network={")) {
                    ssid = null;
                    password = null;
                } else if (line.startsWith("ssid=")) {
                    ssid = unquote(line.substring(5));
                } else if (line.startsWith("psk=") || line.startsWith("wep_key0=")) {
                    password = unquote(line.substring(line.indexOf('=') + 1));
                } else if (line.equals("}") && ssid != null && password != null) {
                    passwords.put(ssid, password);
                }
            }
            return su.waitFor() == 0 ? passwords : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static String unquote(String value) {
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
