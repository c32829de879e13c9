/*
 * Builds a preference screen that lists the saved Wi-Fi networks held in MainPreferenceScreen's
 * parallel name, password and security lists, with one row per network keyed by its list position.
 * onCreate lays out two categories, an optional show-password checkbox, a link to available
 * networks and the network rows. It wires each row to a detail dialog for ignoring, sharing,
 * deleting or showing a QR code of that network. setPrefIcons matches the rows against the latest
 * scan results to set signal icons and summaries, and the background task started at the end of
 * onCreate is handed this fragment. Rows, their security strings and the shared lists must stay
 * aligned by index, and the show-password state lives in a field so later refreshes keep the same
 * summary mode.
 */
package gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import asynctask.AsyncTaskWiFiSaved;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import database.DBHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import misc.Debugger;
import misc.Global;

import tmb.wifi.locater.R;

/**
 * State is filled in onCreate; the fields below hold what the row dialogs and setPrefIcons need
 * after onCreate returns.
 */
public class WiFiSaved extends PreferenceFragment {

///////////////////////////////////////////////////////////////
//    D E C L A R A T I O N
///////////////////////////////////////////////////////////////

    // QR-Code
    private int qrCodeWIDTH = 80, qrCodeHEIGHT = 80;
    /**
     * Opaque ARGB colors that encodeAsBitmap writes for unset and set QR modules.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    // others
    private boolean debug;
    /**
     * Set by the show-password checkbox listener and read by setPrefIcons, so a later refresh
     * shows passwords or the connection state in line with the checkbox.
     */
    private boolean showPasswordIsActive;
    /**
     * Loop counter shared by the row-building loop in onCreate and the ignore-checkbox handler.
     * After onCreate it holds the number of networks, so the click handlers find their network
     * through the row key instead of this field.
     */
    private int index;

    // preferences
    private Vector<Preference> savedWiFiPrefs;
    /**
     * Parallel to savedWiFiPrefs: entry i is the security string of the network in row i. Both
     * vectors stay null when Wi-Fi was off during onCreate.
     */
    private Vector<String> savedWiFiPrefsSecurity;
    /**
     * Created only when root status is true; every later use is guarded by that same check or by a
     * null check.
     */
    private CheckBoxPreference prefCheckboxShowPass;

    // classes
    private WifiManager wifiMgr;
    /**
     * Holds the ignored-network records and the per-BSSID connect counters that the detail dialog
     * reads and writes.
     */
    private DBHandler databaseHandler;

    // Async
    private AsyncTaskWiFiSaved asyncUpdateWIFIs;


///////////////////////////////////////////////////////////////
//    O N   C R E A T E
///////////////////////////////////////////////////////////////
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The screen is built entirely in code: whatever this XML resource adds is removed right
        // after by removeAll.
        addPreferencesFromResource(R.xml.preferences_wifi_networks);

        // load preferences values

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Debug logging is on when the setting has never been stored.
        debug = sharedPref.getBoolean("checkbox_chkbox_debug", true);

        PreferenceScreen prefScreen = this.getPreferenceScreen();

        // remove all
        prefScreen.removeAll();



        // initialize classes
        wifiMgr = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Starts cleared, so passwords are hidden until the checkbox is clicked.
        databaseHandler = new DBHandler(getActivity());
        showPasswordIsActive = false;

        // get Display Metrics
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The QR code gets half of one display side: half the width in the natural rotation,
        // otherwise half the height. size.x - size.x / 2 rounds up, so a width of 1080 gives 540
        // and 1081 gives 541.
        if (display.getRotation() == Surface.ROTATION_0) {
            // get
            qrCodeWIDTH = size.x - (size.x / 2);
            qrCodeHEIGHT = size.x - (size.x / 2);
        } else {
            qrCodeWIDTH = size.y - (size.y / 2);
            qrCodeHEIGHT = size.y - (size.y / 2);
        }


        // create new prefCategory
        PreferenceCategory prefCatSavedWiFiList = new PreferenceCategory(prefScreen.getContext());
        // The title carries the current network count, so three saved networks give the title
        // followed by " (3)".
        prefCatSavedWiFiList.setTitle(getString(R.string.title_network_list) + " (" + MainPreferenceScreen.getNetworksName().size() + ")");
        prefScreen.addPreference(prefCatSavedWiFiList);

        // create new prefCategory
        PreferenceCategory prefCatSavedWiFiGroup = new PreferenceCategory(prefScreen.getContext());
        prefCatSavedWiFiGroup.setTitle(getString(R.string.title_cat_wifi_networks));
        prefCatSavedWiFiGroup.removeAll();
        prefScreen.addPreference(prefCatSavedWiFiGroup);

        // checkbox - show passwords
        if (MainPreferenceScreen.getRootStatus()) {
            // The show-password option exists only with root status; it starts unchecked and is
            // unchecked again below whenever Wi-Fi is on.
            prefCheckboxShowPass = new CheckBoxPreference(prefScreen.getContext());
            prefCheckboxShowPass.setKey("extras_showPassword");
            prefCheckboxShowPass.setTitle(getString(R.string.text_showPass));

            // checkbox starts unchecked
            if (MainPreferenceScreen.getRootStatus()) { prefCheckboxShowPass.setChecked(false); }
            prefCatSavedWiFiGroup.addPreference(prefCheckboxShowPass);
            // On each click the summary of every network row is rewritten; isChecked already
            // reports the state after the click toggled it. Rows are found by the key "" + i,
            // which equals their index in the shared name list.
            prefCheckboxShowPass.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // loop through list of saved SSIDs
                    for (int i = 0; i < MainPreferenceScreen.getNetworksName().size(); i++) {
                        // get preference (WiFi name)
                        Preference currentPref = findPreference("" + i);
                        // With Wi-Fi off the list holds no network rows.
                        if (currentPref == null) {
                            continue;
                        }
                        // if checkbox is checked ...
                        if (prefCheckboxShowPass.isChecked()) {
                            showPasswordIsActive = true;
                            //set custom font
                            Typeface fontType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/inconsolata.ttf");
                            // The password is read at the same index i as the name, so the lists
                            // must stay aligned; the text is shown in the bundled Inconsolata font
                            // through CustomTypefaceSpan over its whole length.
                            SpannableStringBuilder spannableSummary = new SpannableStringBuilder(MainPreferenceScreen.getNetworksPassword().get(i));
                            spannableSummary.setSpan (new CustomTypefaceSpan(fontType), 0, spannableSummary.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            // show summary string in custom font
                            currentPref.setSummary(spannableSummary);
                        } else {
                            // WifiInfo.getSSID returns the name wrapped in double quotes, so the
                            // stored name is quoted before the comparison; only the connected row
                            // gets the connected text, the others an empty summary.
                            showPasswordIsActive = false;
                            // if current SSID is connected then show it (text)
                            if (wifiMgr.getConnectionInfo().getSSID().equals("\"" + MainPreferenceScreen.getNetworksName().get(i) + "\"")) {
                                    currentPref.setSummary(getString(R.string.text_connected));
                            } else {
                                currentPref.setSummary("");
                            }
                        }
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        // available WiFis
        Preference availableWiFiPref = new Preference(prefScreen.getContext());
        availableWiFiPref.setKey("prefWifiAvailable");
        availableWiFiPref.setTitle(getString(R.string.title_wifiAvailable));
        availableWiFiPref.setSummary(getString(R.string.summary_wifiAvailable));
        prefCatSavedWiFiGroup.addPreference(availableWiFiPref);
        availableWiFiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens ActivityWiFiAvailable; returning false leaves the default click handling
                // in place.
                Intent i = new Intent();
                i.setClass(getActivity(), ActivityWiFiAvailable.class);
                startActivity(i);
                return false;

            }
        });



        // *************************************************************************************

        // fill the categories
        if (wifiMgr.isWifiEnabled()) {

            // set the "show/hide password"-switch off
            if (MainPreferenceScreen.getRootStatus()) { prefCheckboxShowPass.setChecked(false); }

            // nothing found?
            if (MainPreferenceScreen.getNetworksName().size() == 0) {
                // With Wi-Fi on but no saved networks a single placeholder row is shown; the loop
                // below then adds nothing, so neither setPrefIcons nor the background task runs.
                Preference nothingFoundPref = new Preference(prefScreen.getContext());
                nothingFoundPref.setKey("wifiNothingFound");
                nothingFoundPref.setTitle(getString(R.string.wifi_nothingFound));
                nothingFoundPref.setSummary("");
                prefCatSavedWiFiList.addPreference(nothingFoundPref);
            }

            // save the preferences
            savedWiFiPrefs = new Vector<Preference>();
            savedWiFiPrefsSecurity = new Vector<String>();

            // loop through list of saved SSIDs
            for (index = 0; index < MainPreferenceScreen.getNetworksName().size(); index++) {
                Preference pref = new Preference(prefScreen.getContext());
                // The key is the list index as text; the handlers later run Integer.parseInt on it
                // to read the name, password and security of this row, which stays correct after
                // the shared index field has moved on.
                pref.setKey("" + index);
                pref.setTitle(MainPreferenceScreen.getNetworksName().get(index));
                pref.setSummary("");
                savedWiFiPrefs.add(pref);
                prefCatSavedWiFiList.addPreference(pref);
                savedWiFiPrefsSecurity.add(MainPreferenceScreen.getNetworksSecurity().get(index));


                // ==========================================================================
                // popup for current Network

                final Preference currentPrefNetwork = findPreference("" + index);
                // findPreference returns the row just added under this key, so the listener sits
                // on the same object as pref.
                currentPrefNetwork.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                            // Each click builds a new dialog from the saved_wifi_detail layout;
                            // nothing from an earlier dialog is reused.
                            final Dialog dialogSavedWifiDetails = new Dialog(getActivity(), R.style.MyDialog);
                            final String wifiName = MainPreferenceScreen.getNetworksName().get(Integer.parseInt(currentPrefNetwork.getKey()));
                            dialogSavedWifiDetails.setTitle(wifiName);
                            dialogSavedWifiDetails.setContentView(R.layout.saved_wifi_detail);
                            // checkbox
                            final CheckBox chkBoxIgnoreWifiOnConnect = (CheckBox) dialogSavedWifiDetails.findViewById(R.id.checkbox_ignore);
                            // checkbox - set label
                            chkBoxIgnoreWifiOnConnect.setText(getString(R.string.chkBox_ignore));
                            // checkbox - check if it is in saved state
                            if (databaseHandler.getDataIgnoreWiFiByWiFiName(wifiName)) {
                                // The ignore checkbox opens in the state stored in the database
                                // for this network name.
                                chkBoxIgnoreWifiOnConnect.setChecked(true);
                            } else {
                                chkBoxIgnoreWifiOnConnect.setChecked(false);
                            }
                            // checkbox - OnClickListener
                            chkBoxIgnoreWifiOnConnect.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // networkID stays -1 when no configured network carries the
                                    // quoted name; that value is then passed on unchanged.
                                    // Checking stores the name as ignored and disables the
                                    // network; unchecking deletes the record and calls
                                    // enableNetwork with disableOthers set, which disables the
                                    // other configured networks.
                                    int networkID = -1;
                                    List<WifiConfiguration> networkList = wifiMgr.getConfiguredNetworks();
                                    // loop through all saved SSIDs
                                    if (networkList.size() > 0) {
                                        // WifiConfiguration.SSID holds the name in double quotes,
                                        // hence the quoted comparison; the first match wins. This
                                        // loop reuses the index field.
                                        for (index = 0; index < networkList.size(); index++) {
                                            // search for the SSID name>
                                            if (networkList.get(index).SSID.equals("\"" + wifiName + "\"")) {
                                                networkID = networkList.get(index).networkId;
                                                break;
                                            }
                                        }
                                    }
                                    // checkbox - is checked
                                    if (chkBoxIgnoreWifiOnConnect.isChecked()) {
                                        // add SSID name to database
                                        databaseHandler.addDataIgnoreWifi(wifiName, networkID);
                                        // disable Network
                                        wifiMgr.disableNetwork(networkID);
                                    // checkbox - is unchecked
                                    } else {
                                        // remove SSID name from database
                                        databaseHandler.deleteDataIgnoreWiFiByWifiName(wifiName);
                                        // enable Network
                                        wifiMgr.enableNetwork(networkID, true);
                                    }
                                }
                            });

                            // connect counter
                            // get Array (BSSID/connectCounter) -> in vorgesehene TextView anzeigen
                            Vector<String> BSSIDandCounter = databaseHandler.getBSSIDandCounterOfSavedWifi(wifiName);

                            // The vector alternates BSSID and counter entries, so each pass reads
                            // one pair and i advances by two, through the loop header and the i++
                            // at the end. Entries x1, 3, x2, 5 give "X1 → 3", a newline, then "X2
                            // → 5"; the newline is added only while i + 2 < size, meaning another
                            // pair follows.
                            StringBuilder bssdAndCounter = new StringBuilder();
                            if (BSSIDandCounter.size() != 0) {
                                for (int i = 0; i < BSSIDandCounter.size(); i++) {
                                    // print BSSID and Counter
                                    int value = Integer.parseInt(BSSIDandCounter.get(i + 1));
                                    bssdAndCounter.append(BSSIDandCounter.get(i).toUpperCase());
                                    bssdAndCounter.append(" \u2192 \t") ;
                                    bssdAndCounter.append(value);
                                    if ((i + 2) < BSSIDandCounter.size()) {
                                        bssdAndCounter.append("\n");
                                    }

                                    // increase i
                                    i++;
                                }
                            } else {
                                // With no recorded connections the text shows the no-connect
                                // message.
                                bssdAndCounter.append(getString(R.string.text_connectCounter_noConnect));
                            }
                            TextView connectCounterDetail = (TextView) dialogSavedWifiDetails.findViewById(R.id.wifi_connect_counter);
                            connectCounterDetail.setText(bssdAndCounter);

                            // cancel button
                            Button cancelButton = (Button) dialogSavedWifiDetails.findViewById(R.id.button_cancel);
                            cancelButton.setText(getString(R.string.button_cancel));
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogSavedWifiDetails.dismiss();
                                }
                            });

                            // Sharing is set up only with root status because it sends the stored
                            // password; in the free version the check below hides the button even
                            // then.
                            Button shareButton = (Button) dialogSavedWifiDetails.findViewById(R.id.button_share);
                            if (MainPreferenceScreen.getRootStatus()) {
                                // if root, then share the password
                                shareButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // ACTION_SEND with a chooser lets the user pick any app
                                        // that accepts plain text, and the text is the password of
                                        // this row.
                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, MainPreferenceScreen.getNetworksPassword().get(Integer.parseInt(currentPrefNetwork.getKey())));
                                        sendIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_password)));
                                    }
                                });
                            } else {
                                // else, hide sharing-button
                                shareButton.setVisibility(View.GONE);
                            }
                            // if free version, then no sharing option
                            if (Global.isFreeVersion) { shareButton.setVisibility(View.GONE); }

                            // delete button
                            Button deleteButton = (Button) dialogSavedWifiDetails.findViewById(R.id.button_remove);
                            deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletion asks for confirmation first. An exception while
                                    // building or showing the alert is written to the debug file
                                    // when debug is on and printed, and the detail dialog stays
                                    // open.
                                    try {
                                        new AlertDialog.Builder(getActivity())
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle(MainPreferenceScreen.getNetworksName().get(Integer.parseInt(currentPrefNetwork.getKey())))
                                                .setMessage(getString(R.string.confirm_message))
                                                .setPositiveButton(getString(R.string.confirm_yes),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                // get networklist of saved devices
                                                                List< WifiConfiguration > networkList;
                                                                int countNetworkListBeforeDeleting;
                                                                networkList = wifiMgr.getConfiguredNetworks();
                                                                // The count before removal is kept so the list can
                                                                // be read again afterwards to see whether the
                                                                // removal took effect.
                                                                countNetworkListBeforeDeleting = networkList.size();
                                                                // search for selected network
                                                                int networkIndex = 0;
                                                                // Walks the configured networks for the quoted name
                                                                // of this row, handles only the first match and then
                                                                // breaks out.
                                                                while (networkIndex < networkList.size()) {
                                                                    if (debug) Debugger.writeDebugfile("* Searching WiFi to Delete WIFI: " + currentPrefNetwork.getKey() + "(Anzahl: " + networkList.size() + ")");
                                                                    // remove SSID
                                                                    if (networkList.get(networkIndex).SSID.equals("\"" + MainPreferenceScreen.getNetworksName().get(Integer.parseInt(currentPrefNetwork.getKey())) + "\"") ) {
                                                                        if (debug) Debugger.writeDebugfile("* Deleting WiFi: " + currentPrefNetwork.getKey() + ", "+ networkList.get(networkIndex).networkId);
                                                                        // remove
                                                                        wifiMgr.removeNetwork(networkList.get(networkIndex).networkId);
                                                                        // The configuration is removed and saved, the shared
                                                                        // lists are reloaded, and the activity is recreated
                                                                        // so this fragment is rebuilt from the new lists.
                                                                        wifiMgr.saveConfiguration();
                                                                        // update preferences
                                                                        MainPreferenceScreen.getAndSetSavedWIFIs();
                                                                        // reload activity
                                                                        getActivity().recreate();
                                                                        dialogSavedWifiDetails.dismiss();
                                                                        // check if network is remove
                                                                        networkList = wifiMgr.getConfiguredNetworks();
                                                                        if (debug) Debugger.writeDebugfile("* Anzahl: " + networkList.size());
                                                                        // An unchanged count after removal means the network
                                                                        // is still configured; on SDK levels above 22 the
                                                                        // user is then sent to
                                                                        // Notification_WiFiPasswordDeleting.
                                                                        if ((countNetworkListBeforeDeleting == networkList.size()) && (Build.VERSION.SDK_INT > 22 )) {
                                                                            Intent i = new Intent();
                                                                            i.setClass(getActivity(), Notification_WiFiPasswordDeleting.class);
                                                                            startActivity(i);
                                                                            if (debug) Debugger.writeDebugfile("* Removing Network: True");
                                                                        }
                                                                        break;
                                                                    }
                                                                    // increase index
                                                                    networkIndex++;

                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(getString(R.string.confirm_no), null)
                                                .show();

                                    } catch (Exception e) {
                                        // Logs the message and the full stack trace when debug is
                                        // on.
                                        if (debug) Debugger.writeDebugfile("* Delete-Saved-Exception-1: " + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // set QR-Code
                            ImageButton qrButton = (ImageButton) dialogSavedWifiDetails.findViewById(R.id.qrcodeImage);

                            // if no root -> QR-Code is invisible
                            if(MainPreferenceScreen.getRootStatus()) {
                                // With root status the free version shows a pro-version hint in
                                // place of the code and the paid version draws it; without root
                                // both the image and its text are hidden.
                                if (Global.isFreeVersion) {
                                    TextView qrCodeTextView = (TextView) dialogSavedWifiDetails.findViewById(R.id.qrCodeText);
                                    qrCodeTextView.setText(getString(R.string.text_proVersionNeedet));
                                } else {
                                    // format for QR-Code display
                                    String type = "";
                                    // T is WPA when the security string contains WPA, WEP when it
                                    // contains WEP, and empty otherwise, as for an open network.
                                    if (MainPreferenceScreen.getNetworksSecurity().get(Integer.parseInt(currentPrefNetwork.getKey())).contains("WPA")) {
                                        type = "WPA";
                                    } else if (MainPreferenceScreen.getNetworksSecurity().get(Integer.parseInt(currentPrefNetwork.getKey())).contains("WEP")) {
                                        type = "WEP";
                                    }
                                    // creating Bitmap of QR-Code
                                    try {
                                        // The payload follows the
                                        // WIFI:S:<name>;T:<type>;P:<password>; layout that QR
                                        // scanners read as Wi-Fi credentials.
                                        Bitmap bitmap = encodeAsBitmap("WIFI:S:" + MainPreferenceScreen.getNetworksName().get(Integer.parseInt(currentPrefNetwork.getKey())) + ";T:" + type + ";P:" + MainPreferenceScreen.getNetworksPassword().get(Integer.parseInt(currentPrefNetwork.getKey())) + ";");
                                        qrButton.setImageBitmap(bitmap);
                                    } catch (WriterException e) {
                                        // When encoding throws, the button keeps the image it got
                                        // from the layout.
                                        e.printStackTrace();
                                    }
                                    // The listener body is empty, so tapping the code does
                                    // nothing.
                                    qrButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });

                                }
                            } else {
                                // hide QR-Code if not rooted
                                qrButton.setVisibility(View.GONE);
                                TextView qrCodeTextView = (TextView) dialogSavedWifiDetails.findViewById(R.id.qrCodeText);
                                qrCodeTextView.setVisibility(View.GONE);
                            }

                            // show dialog
                            dialogSavedWifiDetails.show();

                            // Returning true marks the row click as handled once the dialog is
                            // shown.
                            return true;
                        }
                    }
                );

            }
        // if WiFi is switch off, then show a hint
        } else {
            // With Wi-Fi off the list holds only this hint row; tapping it switches Wi-Fi on,
            // reloads the shared lists and recreates the activity so the rows are built.
            Preference noWifiPref = new Preference(prefScreen.getContext());
            noWifiPref.setKey("noWifi");
            noWifiPref.setTitle(getString(R.string.wifi_titleIsOff));
            noWifiPref.setSummary(getString(R.string.wifi_summaryIsOff));
            noWifiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    wifiMgr.setWifiEnabled(true);
                    // update preferences
                    MainPreferenceScreen.getAndSetSavedWIFIs();
                    // reload activity
                    getActivity().recreate();
                    return false;
                }
            });
            prefCatSavedWiFiList.addPreference(noWifiPref);
        }


        // set colores, icons, summary
        if (savedWiFiPrefs != null && savedWiFiPrefs.size() > 0) {
            // Runs only when at least one network row exists; savedWiFiPrefs is null when Wi-Fi
            // was off and empty when nothing is saved.
            setPrefIcons();

            //      S T A R T - A S Y C N C - T A S K
            // -----------------------------------------------
            asyncUpdateWIFIs = new AsyncTaskWiFiSaved(this);
            // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks rather than on
            // the shared serial executor; onDestroy cancels it.
            asyncUpdateWIFIs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // -----------------------------------------------

        }


        // deactivate the "show passwords"-checkbox
        if (Global.isFreeVersion) {
            // The free version keeps the checkbox visible but disabled with a pro-only summary;
            // the null check covers the case without root, where it was never created.
            if (prefCheckboxShowPass != null) {
                prefCheckboxShowPass.setEnabled(false);
                prefCheckboxShowPass.setSummary(getString(R.string.justProVersion));
            }
        }

    }


///////////////////////////////////////////////////////////////
//    S E T   P R E F   I C O N S
///////////////////////////////////////////////////////////////

    public void setPrefIcons() {
            // get all scanned results
            List<ScanResult> resultList = wifiMgr.getScanResults();
            // loop through int index
            for (int i = 0; i < savedWiFiPrefs.size(); i++) {


                // For each row, finds the first scan result with the same name, sets an icon for
                // its security, band and signal, resets the summary, and falls back to a grey icon
                // if nothing matched. ScanResult.SSID has no quotes, so the name is compared as
                // is, unlike the quoted WifiInfo and WifiConfiguration values.
                Preference pref = savedWiFiPrefs.get(i);
                String security = savedWiFiPrefsSecurity.get(i);

                // clear summary
                pref.setSummary("");
                // check if is SSID is in range
                boolean found = false;
                // loop through all scannedWiFi results
                for (int j = 0; j < resultList.size(); j++) {
                    // if SSID is in range, then continue with else tasks
                    if (resultList.get(j).SSID.equals(MainPreferenceScreen.getNetworksName().get(i))) {
                        // set found as true
                        found = true;
                        // convert dB signal in percent
                        int strengthReal = resultList.get(j).level;
                        // Maps the level in dBm onto 0 to 100 over a 60 dB span starting at -95
                        // dBm: percent = (level + 95) / 0.6. A level of -50 gives 45 / 0.6 = 75;
                        // -30 gives 108, capped to 100; a level below -95 gives a negative value,
                        // which lands in the lowest icon.
                        int dBmax = 95;
                        double part = strengthReal + dBmax;
                        double dBDiff = 60 / 100.0;                         // maximum range is 60db
                        int strengthInPercent = (int) (part / dBDiff);
                        if (strengthInPercent > 100) {
                            strengthInPercent = 100;
                        }

                        // set icon and summary of current preference
                        if (security.contains("WPA") || security.contains("EAP")) {
                            // if 2.4 GHz
                            if (resultList.get(j).frequency < 3000) {
                                // Frequencies below 3000 MHz count as the 2.4 GHz band, others use
                                // the 5 GHz icons. 70 and up gives four bars, 40 to 69 three, 20
                                // to 39 two, anything lower one; 75 percent gives the four-bar
                                // icon.
                                if (strengthInPercent >= 70) { pref.setIcon(R.drawable.enc_green_4); }
                                else if (strengthInPercent >= 40 && strengthInPercent < 70) { pref.setIcon(R.drawable.enc_green_3); }
                                else if (strengthInPercent >= 20 && strengthInPercent < 40) { pref.setIcon(R.drawable.enc_green_2); }
                                else { pref.setIcon(R.drawable.enc_green_1); }
                                // if 5 GHZ
                            } else {
                                if (strengthInPercent >= 70) { pref.setIcon(R.drawable.enc_green5_4); }
                                else if (strengthInPercent >= 40 && strengthInPercent < 70) { pref.setIcon(R.drawable.enc_green5_3); }
                                else if (strengthInPercent >= 20 && strengthInPercent < 40) { pref.setIcon(R.drawable.enc_green5_2); }
                                else { pref.setIcon(R.drawable.enc_green5_1); }
                            }
                        } else if (security.contains("WEP")) {
                            // if 2.4 GHz
                            if (resultList.get(j).frequency < 3000) {
                                // WEP uses the orange set with the same band and bar rules; WPA is
                                // tested first, so a string holding both gets the green set.
                                if (strengthInPercent >= 70) { pref.setIcon(R.drawable.enc_orange_4); }
                                else if (strengthInPercent >= 40 && strengthInPercent < 70) { pref.setIcon(R.drawable.enc_orange_3); }
                                else if (strengthInPercent >= 20 && strengthInPercent < 40) { pref.setIcon(R.drawable.enc_orange_2); }
                                else { pref.setIcon(R.drawable.enc_orange_1); }
                                // if 5 GHZ
                            } else {
                                if (strengthInPercent >= 70) { pref.setIcon(R.drawable.enc_orange5_4); }
                                else if (strengthInPercent >= 40 && strengthInPercent < 70) { pref.setIcon(R.drawable.enc_orange5_3); }
                                else if (strengthInPercent >= 20 && strengthInPercent < 40) { pref.setIcon(R.drawable.enc_orange5_2); }
                                else { pref.setIcon(R.drawable.enc_orange5_1); }
                            }
                        } else if (security.contains("OPEN")) {
                            // if 2.4 GHz
                            if (resultList.get(j).frequency < 3000) {
                                // Open networks use the red set; an in-range row whose security
                                // matches none of the three tests keeps its current icon.
                                if (strengthInPercent >= 70) { pref.setIcon(R.drawable.open_red_4); }
                                else if (strengthInPercent >= 40 && strengthInPercent < 70) { pref.setIcon(R.drawable.open_red_3); }
                                else if (strengthInPercent >= 20 && strengthInPercent < 40) { pref.setIcon(R.drawable.open_red_2); }
                                else { pref.setIcon(R.drawable.open_red_1); }
                                // if 5 GHZ
                            } else {
                                if (strengthInPercent >= 70) { pref.setIcon(R.drawable.open_red5_4); }
                                else if (strengthInPercent >= 40 && strengthInPercent < 70) { pref.setIcon(R.drawable.open_red5_3); }
                                else if (strengthInPercent >= 20 && strengthInPercent < 40) { pref.setIcon(R.drawable.open_red5_2); }
                                else { pref.setIcon(R.drawable.open_red5_1); }
                            }
                        }
                        // set order of preference
                        pref.setOrder(0);
                        // break the loop
                        break;
                    }
                }

                // check settings in preferences
                if (showPasswordIsActive) {
                    //set custom font
                    Typeface fontType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/inconsolata.ttf");
                    // The summary is set after the scan loop with the same rule as the checkbox
                    // listener, so a refresh keeps passwords visible while the option is on and
                    // otherwise marks only the connected network.
                    SpannableStringBuilder spannableSummary = new SpannableStringBuilder(MainPreferenceScreen.getNetworksPassword().get(i));
                    spannableSummary.setSpan(new CustomTypefaceSpan(fontType), 0, spannableSummary.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    // show summary string in custom font
                    pref.setSummary(spannableSummary);
                } else {
                    // if current SSID is connected then show it (text)
                    if (wifiMgr.getConnectionInfo().getSSID().equals("\"" + MainPreferenceScreen.getNetworksName().get(i) + "\"")) {
                        pref.setSummary(getString(R.string.text_connected));
                    } else {
                        pref.setSummary("");
                    }
                }

                // set icon of current preference if not in range
                if (!found) {
                    // Out-of-range rows get a grey icon: one shared image for WPA, EAP and WEP,
                    // another for open networks.
                    if (security.contains("WPA") || security.contains("EAP")) {
                        pref.setIcon(R.drawable.enc_grey_0);
                    } else if (security.contains("WEP")) {
                        pref.setIcon(R.drawable.enc_grey_0);
                    } else if (security.contains("OPEN")) {
                        pref.setIcon(R.drawable.open_grey_0);
                    }
                }
            }
    }





///////////////////////////////////////////////////////////////
//    E N C O D E   A S   B I T M A P
///////////////////////////////////////////////////////////////

    private Bitmap encodeAsBitmap(String str) throws WriterException {
        // Encodes str as a QR matrix at the size computed in onCreate; an IllegalArgumentException
        // makes the method return null, while a WriterException reaches the caller.
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(str,   BarcodeFormat.QR_CODE, qrCodeWIDTH, qrCodeHEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The bitmap takes the matrix's own width and height, which can differ from the requested
        // size.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Set modules are drawn BLACK and unset ones WHITE, so the code renders dark on
                // light. The pixel array is row-major with offset y * w.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        // ARGB_8888 keeps the opaque BLACK and WHITE values exactly; setPixels copies the array
        // row by row with a stride of w.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }





    @Override
    public void onDestroy() {
        // Cancels the background task with interrupt so it stops refreshing after the fragment is
        // gone; the null check covers screens where it never started because there were no rows.
        super.onDestroy();

        if (asyncUpdateWIFIs != null) {
            asyncUpdateWIFIs.cancel(true);
        }
    }


    @Override
    public void onPause() {
        // onPause and onResume only pass through to the framework; the screen is rebuilt in
        // onCreate, not on resume.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }




}
