/*
 * Builds and refreshes a preference screen listing nearby Wi-Fi networks from the platform's scan
 * results, and opens a details dialog for a tapped network from which the user can connect,
 * disconnect or set an ignore flag. onCreate sets up the Wi-Fi manager, the result category and
 * the dialog, may request coarse location permission, then calls getWifiList and starts an
 * AsyncTaskWiFiAvailable that is given this fragment; onResume calls getWifiList again.
 * getWifiList picks one of four states (Wi-Fi off, location off with no results, permission
 * denied, or the network list), and in the last state filters rows by the menu flags before adding
 * one preference per row. Connection attempts go to AsyncTaskConnectWiFi, and the dialog field is
 * shared with setWiFiDialogText and getWiFiDialog.
 */
package gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import asynctask.AsyncTaskConnectWiFi;
import asynctask.AsyncTaskWiFiAvailable;

import database.DBHandler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import misc.Global;

import tmb.wifi.locater.R;

@SuppressLint("NewApi")
public class WiFiAvailable extends PreferenceFragment {
	/**
	 * Taken from the application context rather than the activity, so the manager is not bound to
	 * the hosting activity's lifetime.
	 */
	private WifiManager wifiMgr;

	/**
	 * Background refresher started in onCreate and cancelled in onDestroy.
	 */
	private AsyncTaskWiFiAvailable asyncUpdateWIFIs;
	/**
	 * Holds every row getWifiList builds; it is emptied with removeAll at the start of each
	 * rebuild.
	 */
	private PreferenceCategory categoryFoundWiFi;
	/**
	 * Replaced by a new Dialog on each row click, so getWiFiDialog, setWiFiDialogText and the
	 * signal refresh in getWifiList always act on the most recently opened dialog.
	 */
	private Dialog dialogWIFIDetails;
	private PreferenceScreen screen;
	private InputMethodManager imm;
	private Preference prefWIFI;
	private Preference prefWifiSettings;
	/**
	 * Reference to this fragment kept so the anonymous listeners can hand it to the async tasks.
	 */
	private WiFiAvailable thisClass;
	private AsyncTaskConnectWiFi waiterConnect;
	/**
	 * Column indices into each row of the five-column wifiList table built in getWifiList: SSID,
	 * SECURITY, SIGNAL, BSSID and FREQUENCY.
	 */
	private int SSID = 0;
	private int SECURITY = 1;
	private int SIGNAL = 2;
	private int BSSID = 3;
	private int FREQUENCY = 4;
	/**
	 * Starts true, so the permission-denied state is shown only after onRequestPermissionsResult
	 * has reported a refusal.
	 */
	private boolean permissionLocation = true;

	/**
	 * SSID of the network whose details dialog was last opened; getWifiList uses it to find the
	 * matching scan result and refresh that dialog's signal line.
	 */
	private String selectWifiDetailsName = "";

	/**
	 * Filter flags read only while getWifiList builds the list, so a change made through the
	 * setters shows on the next rebuild.
	 */
	private boolean menuJustOpen = false;
	private boolean menushowAll = false;
	private boolean menushowBSSID = false;
	private boolean menuhighlightSaved = false;

	/**
	 * Set the first time the location-off state is reached, so Notification_EnableLocation is
	 * launched at most once per fragment instance.
	 */
	private boolean ignoreMeldungUmLocationServiceZuAktivieren = false;

	public static final int WIDTH = 400;
	public static final int HEIGHT = 400;
	public static final int BLACK = 0xFF000000;
	public static final int WHITE = 0xFFFFFFFF;

	public void setMenuJustOpen(boolean menuJustOpen) { this.menuJustOpen=menuJustOpen; }
	public void setMenushowAll(boolean menushowAll) { this.menushowAll = menushowAll; }
	public void setMenushowBSSID(boolean menushowBSSID) { this.menushowBSSID = menushowBSSID; }
	public void setMenuhighlightSaved(boolean menuhighlightSaved) { this.menuhighlightSaved = menuhighlightSaved; }

	/**
	 * Records whether coarse location was granted for the request code 65536 that onCreate and the
	 * permission-denied row use.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionsResult) {
		if (requestCode == 65536) {
			// An empty result array, which the platform may deliver when the request is
			// interrupted, leaves the previous flag value in place; only the first result is read
			// because only one permission is requested.
			if (permissionsResult.length > 0) {
				if (permissionsResult[0] == PackageManager.PERMISSION_GRANTED) {
					permissionLocation = true;
				} else {
					permissionLocation = false;
				}
			}
		}
	}

	/**
	 * Sets up the fragment's state in an order that getWifiList depends on, then shows the first
	 * list and starts the periodic refresh task.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_wifi_networks);

		// Obtains the Wi-Fi manager and the preference screen that the rest of the class builds
		// on.
		wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		screen = this.getPreferenceScreen();

		// The category is created in code and added after the XML preferences, so the found
		// networks appear below them.
		categoryFoundWiFi = new PreferenceCategory(screen.getContext());
		
		screen.addPreference(categoryFoundWiFi);
		thisClass = this;
		imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

		// Created before the first getWifiList call because that method calls isShowing on this
		// dialog.
		dialogWIFIDetails = new Dialog(getActivity());
		dialogWIFIDetails.setContentView(R.layout.wifi_details);


		// Runtime permissions exist only from API 23, so older versions skip the check; the
		// explanatory activity is started first and the system permission prompt is requested
		// right after it.
		if(Build.VERSION.SDK_INT > 22){
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), Notification_PermissionLocation.class);
				startActivity(intent);

				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 65536);
			}
		}

		// Builds the list once right away, so the screen is filled before the background task
		// produces its first update.
		getWifiList();

		// THREAD_POOL_EXECUTOR lets this long-lived task run in parallel with other AsyncTasks
		// instead of holding up the default serial executor.
		asyncUpdateWIFIs = new AsyncTaskWiFiAvailable(thisClass);
		asyncUpdateWIFIs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		boolean isFreeVersion = Global.isFreeVersion;
	}

	/**
	 * Rebuilds the whole category from the latest scan results and refreshes the open details
	 * dialog; it runs from onCreate, onResume, the disconnect path, and any other caller holding
	 * this fragment.
	 */
	public void getWifiList() {
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Both provider flags stay false on API 22 and below or when the lookup throws, and this
		// matters only for the location-off branch, which also requires API above 22.
		if (Build.VERSION.SDK_INT > 22) {
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			try {
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {}
		}

		// startScan only requests a new scan; getScanResults below returns whatever results the
		// system last stored, so the list can lag one scan behind.
		try{
			wifiMgr.startScan();
		}catch(SecurityException e){}

		List<ScanResult> scanResults = wifiMgr.getScanResults();
		// One row per scan result, with the five columns addressed by the SSID to FREQUENCY index
		// fields.
		final String[][] wifiList = new String[scanResults.size()][5];


		// Refreshes only the signal and speed lines of an open dialog, using the first scan result
		// whose SSID matches; the speed shown is the current connection's link speed, whichever
		// network the dialog shows.
		if(dialogWIFIDetails.isShowing()) {
			for (int i = 0; i < scanResults.size(); i++) {
				if(scanResults.get(i).SSID.equals(selectWifiDetailsName)){
					// Maps dBm to a percentage as (level + 95) / 0.6, truncated and capped at 100;
					// for example -65 dBm gives 30 / 0.6 = 50%, and -35 dBm gives exactly 100%.
					double signalValue = scanResults.get(i).level + 95;
					signalValue = signalValue / 0.6;
					int signalProzent = (int) signalValue;
					if (signalProzent > 100) {
						signalProzent = 100;
					}

					TextView wifiSignal = (TextView) dialogWIFIDetails.findViewById(R.id.wifi_signal);
					if (wifiSignal != null) {
						wifiSignal.setText(getString(R.string.text_signal) + " " + scanResults.get(i).level + " dBm (" + signalProzent + "%)");
					}

					TextView wifiSpeed = (TextView) dialogWIFIDetails.findViewById(R.id.wifi_speed);
					if (wifiSpeed != null) {
						wifiSpeed.setText(getString(R.string.wifi_speed) + " " + wifiMgr.getConnectionInfo().getLinkSpeed() + " Mbps");
					}
					break;
				}
			}
		}


		// Every branch below starts from an empty category, so rows never pile up across
		// refreshes.
		categoryFoundWiFi.removeAll();
		// The branches are checked in order, so a disabled radio takes precedence over location or
		// permission problems; tapping this row asks the Wi-Fi manager to switch the radio on and
		// changes its summary to the activating text.
		if(wifiMgr.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			prefWIFI = new Preference(screen.getContext());
			prefWIFI.setKey("noWifi");
			prefWIFI.setTitle(getString(R.string.wifi_titleIsOff));
			prefWIFI.setSummary(getString(R.string.wifi_summaryIsOff));
			prefWIFI.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					prefWIFI.setSummary(getString(R.string.wifi_activating));
					wifiMgr.setWifiEnabled(true);
					return false;
				}
			});
			categoryFoundWiFi.addPreference(prefWIFI);
			categoryFoundWiFi.setTitle(getString(R.string.title_wifiAvailable) + " (0)");
		}

		else if(scanResults.size() == 0 && Build.VERSION.SDK_INT > 22 && gps_enabled == false && network_enabled == false) {
			// Chosen only when no results came back on API 23 or later and both GPS and network
			// location providers are off; tapping the row opens the system location settings.
			prefWIFI = new Preference(screen.getContext());
			prefWIFI.setKey("noWifi");
			prefWIFI.setTitle(getString(R.string.wifi_titleLocationIsOff));
			prefWIFI.setSummary(getString(R.string.wifi_summaryLocationIsOff));
			prefWIFI.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					return false;
				}
			});
			categoryFoundWiFi.addPreference(prefWIFI);
			categoryFoundWiFi.setTitle(getString(R.string.title_wifiAvailable) + " (0)");

			// The one-shot flag keeps each later refresh from relaunching the notification
			// activity.
			if(ignoreMeldungUmLocationServiceZuAktivieren == false) {
				ignoreMeldungUmLocationServiceZuAktivieren = true;
				Intent intent = new Intent();
				intent.setClass(getActivity(), Notification_EnableLocation.class);
				startActivity(intent);
			}
		}

		else if(!permissionLocation){
			// Reached once a refusal has been recorded; tapping the row repeats the explanation
			// and the permission request only while the permission is still missing.
			prefWIFI = new Preference(screen.getContext());
			prefWIFI.setKey("noWifi");
			prefWIFI.setTitle(getString(R.string.titleLocationNotAllowed));
			prefWIFI.setSummary(getString(R.string.summaryLocationNotAllowed));
			prefWIFI.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Build.VERSION.SDK_INT > 22) {
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), Notification_PermissionLocation.class);
							startActivity(intent);
							requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 65536);
						}
					}
					return false;
				}
			});
			categoryFoundWiFi.addPreference(prefWIFI);
			categoryFoundWiFi.setTitle(getString(R.string.title_wifiAvailable) + " (0)");
		}

		else {
			// Starts at the number of scan results and is decremented once for every row that a
			// filter hides, so the category title shows the visible count.
			int countFoundSSID = 0;
			for (int i = 0; i < scanResults.size(); i++) {
				wifiList[i][SSID] = scanResults.get(i).SSID;
				wifiList[i][SECURITY] = getSecurity(scanResults.get(i));
				wifiList[i][SIGNAL] = "" + scanResults.get(i).level;
				wifiList[i][BSSID] = "" + scanResults.get(i).BSSID;
				wifiList[i][FREQUENCY] = "" + scanResults.get(i).frequency;
				countFoundSSID++;
			}
			// Compares the SIGNAL column as text, not as a number, so the order is by characters:
			// "-100" sorts before "-45", and "-45" before "-70".
			Arrays.sort(wifiList, new Comparator<String[]>() {
				@Override
				public int compare(final String[] entry1, final String[] entry2) {
					final String signal1 = entry1[SIGNAL];
					final String signal2 = entry2[SIGNAL];
					return signal1.compareTo(signal2);
				}
			});

			// Unless all networks are to be shown, hides rows with an empty SSID and collapses
			// rows sharing an SSID by marking them with the **DO-NOT-SHOW** sentinel.
			if (menushowAll == false) {
				for (int x = 0; x < wifiList.length; x++) {
					for (int y = 0; y < wifiList.length; y++) {

						// An emptied SSID is replaced by the sentinel before comparison, so it is
						// counted down just once even though the inner loop visits it many times.
						if (wifiList[x][SSID].isEmpty()) {
							wifiList[x][SSID] = "**DO-NOT-SHOW**";
							countFoundSSID--;
						}

						// For a pair with the same SSID, row y is hidden when row x is at least as
						// strong; rows Home at -50 and Home at -70 leave only the -50 row, and of
						// two equal rows the first x reached survives, since an already hidden y
						// is skipped.
						if (wifiList[x][SSID].equals(wifiList[y][SSID]) && x != y) {
							if (!wifiList[y][SSID].equals("**DO-NOT-SHOW**")) {
								if(Integer.parseInt(wifiList[x][SIGNAL]) >= Integer.parseInt(wifiList[y][SIGNAL])) {
									wifiList[y][SSID] = "**DO-NOT-SHOW**";
									countFoundSSID--;
								}
							}
						}
					}
				}
			}

			// Hides every non-OPEN row still shown, so each hidden row is counted down once.
			if (menuJustOpen == true) {
				for (int x = 0; x < wifiList.length; x++) {
					if(!wifiList[x][SECURITY].contains("OPEN") && !wifiList[x][SSID].equals("**DO-NOT-SHOW**")) {
						wifiList[x][SSID] = "**DO-NOT-SHOW**";
						countFoundSSID--;
					}
				}
			}

			// The title count comes from countFoundSSID rather than from counting the rows added
			// below.
			categoryFoundWiFi.setTitle(getString(R.string.title_wifiAvailable) + " (" + countFoundSSID + ")");

			// A placeholder row replaces the empty list when every result was filtered out or none
			// was found.
			if (countFoundSSID == 0) {
				Preference pref = new Preference(screen.getContext());
				pref.setKey("wifiNothingFound");
				pref.setTitle(getString(R.string.wifi_nothingFound));
				pref.setSummary("");
				categoryFoundWiFi.addPreference(pref);
			}


			// Adds one preference for each row not carrying the sentinel; rows keep their sorted
			// index.
			for (int i = 0; i < wifiList.length; i++) {
				if (!wifiList[i][SSID].equals("**DO-NOT-SHOW**")) {
					prefWIFI = new Preference(screen.getContext());
					// The key is the row index in this wifiList; the click handler parses it back,
					// and because each listener captures its own final wifiList, the index stays
					// valid after later rebuilds create new tables.
					prefWIFI.setKey("" + i);
					prefWIFI.setSummary("");

					// Same dBm to percentage mapping as the dialog refresh above, used to pick the
					// row's icon.
					double signalValue = Integer.parseInt(wifiList[i][SIGNAL]) + 95;
					signalValue = signalValue / 0.6;
					int signalProzent = (int) signalValue;
					if (signalProzent > 100) {
						signalProzent = 100;
					}

					prefWIFI.setTitle(wifiList[i][SSID]);
					IconSetter iconSetter = new IconSetter();
					iconSetter.setIcon(prefWIFI, wifiList[i][SECURITY], signalProzent, Integer.parseInt(wifiList[i][FREQUENCY]), false, false);

					if(menushowBSSID == true) {
						prefWIFI.setSummary(prefWIFI.getSummary() + wifiList[i][BSSID]);
					}

					// Saved configurations store SSIDs wrapped in double quotes, so the scan SSID
					// is quoted before comparing; a saved match replaces the BSSID-only summary.
					List<WifiConfiguration> listWifi = wifiMgr.getConfiguredNetworks();
					for (int u = 0; u < listWifi.size(); u++) {
						if (listWifi.get(u).SSID.equals("\"" + wifiList[i][SSID] + "\"")) {
							prefWIFI.setSummary(getString(R.string.wifi_saved));
							if(menushowBSSID == true) {
								prefWIFI.setSummary(wifiList[i][BSSID] + "  (" + prefWIFI.getSummary() + ")");
							}
							if(menuhighlightSaved) {
								new IconSetter().setIcon(prefWIFI, wifiList[i][SECURITY], signalProzent, Integer.parseInt(wifiList[i][FREQUENCY]), false, true);
							}
						}
					}

					// Connection details are read once per row and captured by the click listener,
					// so the dialog judges connected or not from this snapshot, not from the state
					// at tap time.
					final String connectedBSSID = wifiMgr.getConnectionInfo().getBSSID();
					final String connectedSSID = wifiMgr.getConnectionInfo().getSSID();
					final int connectedIP = wifiMgr.getConnectionInfo().getIpAddress();
					// A row counts as connected only when SSID and BSSID both match and an IP
					// address is assigned, so an association without an address is still shown as
					// not connected; this summary overrides the saved one.
					if (connectedBSSID != null && connectedSSID.equals("\"" + wifiList[i][SSID] + "\"") && connectedBSSID.equals(wifiList[i][BSSID]) && connectedIP != 0) {
						prefWIFI.setSummary(getString(R.string.text_connected));
						if(menushowBSSID == true) {
							prefWIFI.setSummary(wifiList[i][BSSID] + "  (" + prefWIFI.getSummary() + ")");
						}
						if(menuhighlightSaved){
							new IconSetter().setIcon(prefWIFI, wifiList[i][SECURITY], signalProzent, Integer.parseInt(wifiList[i][FREQUENCY]), true, false);
						}
					}

					categoryFoundWiFi.addPreference(prefWIFI);
					// The tapped row opens a fresh details dialog filled from its wifiList row,
					// with connect or disconnect behaviour chosen by the snapshot above.
					prefWIFI.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The old dialog reference is replaced, so later refreshes and error
							// messages target this new dialog.
							dialogWIFIDetails = new Dialog(getActivity(), R.style.MyDialog);
							dialogWIFIDetails.setContentView(R.layout.wifi_details);

							final Button buttonConnect = (Button) dialogWIFIDetails.findViewById(R.id.button_connect);
							Button buttonCancel = (Button) dialogWIFIDetails.findViewById(R.id.button_canncel);

							buttonCancel.setText(getString(R.string.button_cancel));
							buttonCancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									dialogWIFIDetails.dismiss();
								}
							});

							final int key = Integer.parseInt(preference.getKey());
							// Stored so getWifiList can keep this dialog's signal line up to date
							// while it is open.
							selectWifiDetailsName = wifiList[key][SSID];


							// Connected networks get IP, gateway, link speed and the ignore
							// checkbox, and the main button acts as disconnect.
							if (connectedBSSID != null && connectedSSID.equals("\"" + wifiList[key][SSID] + "\"") && connectedBSSID.equals(wifiList[key][BSSID]) && connectedIP != 0) {
								final String wifiSSID = wifiList[key][SSID];
								dialogWIFIDetails.setTitle(wifiSSID + " (" + getString(R.string.text_connected) + ")");
								TextView wifiIP = (TextView) dialogWIFIDetails.findViewById(R.id.wifi_ip);
								wifiIP.setVisibility(View.VISIBLE);
								wifiIP.setText(getString(R.string.wifi_ip) + " " + intToIp(wifiMgr.getConnectionInfo().getIpAddress()));

								// If DHCP information cannot be read, any exception simply hides
								// the gateway line.
								try {
									DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
									TextView wifiGateway = (TextView) dialogWIFIDetails.findViewById(R.id.wifi_gateway);
									wifiGateway.setText(getString(R.string.text_gateway) + " " + intToIp(dhcpInfo.gateway));
									wifiGateway.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									dialogWIFIDetails.findViewById(R.id.wifi_gateway).setVisibility(View.GONE);
								}

								TextView wifiSpeed = (TextView) dialogWIFIDetails.findViewById(R.id.wifi_speed);
								wifiSpeed.setVisibility(View.VISIBLE);
								wifiSpeed.setText(getString(R.string.wifi_speed) + " " + wifiMgr.getConnectionInfo().getLinkSpeed() + " Mbps");

								// The checkbox starts from the ignore flag stored in the database
								// for this SSID.
								final CheckBox chkBoxIgnoreWifiOnConnect = (CheckBox) dialogWIFIDetails.findViewById(R.id.checkbox_ignore);
								chkBoxIgnoreWifiOnConnect.setVisibility(View.VISIBLE);
								chkBoxIgnoreWifiOnConnect.setText(getString(R.string.chkBox_ignore));
								final DBHandler databaseHandler = new DBHandler(getActivity());
								final boolean dataIgnoreWifi = databaseHandler.getDataIgnoreWiFiByWiFiName(wifiSSID);
								if (dataIgnoreWifi == true) {
									chkBoxIgnoreWifiOnConnect.setChecked(true);
								} else {
									chkBoxIgnoreWifiOnConnect.setChecked(false);
								}
								chkBoxIgnoreWifiOnConnect.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Finds the saved network id by quoted SSID, leaving -1
										// when no saved configuration matches.
										List<WifiConfiguration> listWifi = wifiMgr.getConfiguredNetworks();
										int networkID = -1;
										if (listWifi.size() > 0) {
											for (int j = 0; j < listWifi.size(); j++) {
												if (listWifi.get(j).SSID.equals("\"" + wifiSSID + "\"")) {
													networkID = listWifi.get(j).networkId;
													break;
												}
											}
										}
										// Checking stores the SSID and network id in the database
										// and disables that network; unchecking deletes the record
										// and enables the network again with disableOthers set to
										// true.
										if (chkBoxIgnoreWifiOnConnect.isChecked() == true) {
											databaseHandler.addDataIgnoreWifi(wifiSSID, networkID);
											wifiMgr.disableNetwork(networkID);
										} else {
											databaseHandler.deleteDataIgnoreWiFiByWifiName(wifiSSID);
											wifiMgr.enableNetwork(networkID, true);
										}
									}
								});

								buttonConnect.setText(getString(R.string.button_disconnect));

							} else {
								// Networks not connected hide the IP, speed and gateway lines and
								// offer a connect button.
								dialogWIFIDetails.setTitle(wifiList[key][SSID]);
								dialogWIFIDetails.findViewById(R.id.wifi_ip).setVisibility(View.GONE);
								dialogWIFIDetails.findViewById(R.id.wifi_speed).setVisibility(View.GONE);
								dialogWIFIDetails.findViewById(R.id.wifi_gateway).setVisibility(View.GONE);
								buttonConnect.setText(getString(R.string.button_connect));
							}


							// The connect counter is looked up by BSSID, so each access point of
							// the same SSID has its own count.
							DBHandler mDBHandler = new DBHandler(getActivity());
							int connectCounter = mDBHandler.getCounterSavedWifi(wifiList[key][BSSID]);
							((TextView) dialogWIFIDetails.findViewById(R.id.wifi_connect_counter)).setText(getString(R.string.text_connectCounter) + " " + connectCounter);
							((TextView) dialogWIFIDetails.findViewById(R.id.wifi_sec)).setText(getString(R.string.text_sec) + " " + wifiList[key][SECURITY]);

							// Signal line uses the same (level + 95) / 0.6 mapping, capped at 100.
							double signalValue = Integer.parseInt(wifiList[key][SIGNAL]) + 95;
							signalValue = signalValue / 0.6;
							int signalProzent = (int) signalValue;
							if (signalProzent > 100) {
								signalProzent = 100;
							}
							((TextView) dialogWIFIDetails.findViewById(R.id.wifi_signal)).setText(getString(R.string.text_signal) + " " + wifiList[key][SIGNAL] + " dBm" + " (" + signalProzent + "%)");

							((TextView) dialogWIFIDetails.findViewById(R.id.wifi_bssid)).setText(getString(R.string.text_mac) + " " + wifiList[key][BSSID]);
							((TextView) dialogWIFIDetails.findViewById(R.id.wifi_freq)).setText(getString(R.string.text_freq) + " " + wifiList[key][FREQUENCY] + " Mhz" + "  (" + getString(R.string.text_channel) + " " + convertFrequencyToChannel(Integer.parseInt(wifiList[key][FREQUENCY])) + ")");

							// The dialog is shown before the connect listener is attached, which
							// is fine because clicks are handled only after this handler returns.
							dialogWIFIDetails.show();

							buttonConnect.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// With the radio off, the error dialog is shown through
									// setWiFiDialogText instead of attempting a connection.
									if(wifiMgr.isWifiEnabled() == true) {
										// Re-reads live connection state: unless the device is on
										// exactly this SSID and BSSID now, a connection is
										// attempted; otherwise the else branch disconnects.
										if (wifiMgr.getConnectionInfo().getBSSID() == null
												|| !wifiMgr.getConnectionInfo().getSSID().equals("\"" + wifiList[key][SSID] + "\"")
												|| !wifiMgr.getConnectionInfo().getBSSID().equals(wifiList[key][BSSID])) {
											// A saved configuration with this quoted SSID is
											// reused: the device disconnects, enables it with
											// disableOthers true, and an AsyncTaskConnectWiFi is
											// started with its last argument true.
											List<WifiConfiguration> listWifi = wifiMgr.getConfiguredNetworks();
											boolean knownPhone = false;
											for (int j = 0; j < listWifi.size(); j++) {
												if (listWifi.get(j).SSID.equals("\"" + wifiList[key][SSID] + "\"")) {
													wifiMgr.disconnect();
													wifiMgr.enableNetwork(listWifi.get(j).networkId, true);
													dialogWIFIDetails.cancel();
													waiterConnect = new AsyncTaskConnectWiFi(thisClass, wifiMgr, wifiList[key][SSID], true);
													waiterConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
													knownPhone = true;
													break;
												}
											}

											// Unsaved EAP networks cannot be set up here, so the
											// password layout is reused as a message with the
											// input field and its connect button hidden.
											if (wifiList[key][SECURITY].contains("EAP") && knownPhone == false) {
												dialogWIFIDetails.setContentView(R.layout.wifi_password);
												Button cancel = (Button) dialogWIFIDetails.findViewById(R.id.button_canncel);
												cancel.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														dialogWIFIDetails.dismiss();
													}
												});
												((TextView) dialogWIFIDetails.findViewById(R.id.wifi_passsword_text)).setText(getString(R.string.wifi_no_eap));
												dialogWIFIDetails.findViewById(R.id.wifi_password_edit).setVisibility(View.GONE);
												dialogWIFIDetails.findViewById(R.id.button_connect_password).setVisibility(View.GONE);


											} else if (knownPhone == false) {
												// Unsaved open networks are added with key
												// management NONE and enabled immediately; the
												// waiting task is started with its last argument
												// false.
												final WifiConfiguration wifiConfiguration = new WifiConfiguration();
												if (wifiList[key][SECURITY].contains("OPEN")) {
													wifiConfiguration.SSID = "\"" + wifiList[key][SSID] + "\"";
													wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
													wifiMgr.enableNetwork(wifiMgr.addNetwork(wifiConfiguration), true);
													dialogWIFIDetails.cancel();
													waiterConnect = new AsyncTaskConnectWiFi(thisClass, wifiMgr, wifiList[key][SSID], false);
													waiterConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

												} else {
													// Any other unsaved network switches the dialog to a
													// password form and raises the soft keyboard on the
													// input field.
													dialogWIFIDetails.setContentView(R.layout.wifi_password);
													final EditText password = (EditText) dialogWIFIDetails.findViewById(R.id.wifi_password_edit);
													password.requestFocus();
													imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
													Button cancel = (Button) dialogWIFIDetails.findViewById(R.id.button_canncel);
													cancel.setText(getString(R.string.button_cancel));
													cancel.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															dialogWIFIDetails.dismiss();
														}
													});
													Button buttonConnect = (Button) dialogWIFIDetails.findViewById(R.id.button_connect_password);
													buttonConnect.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															final WifiConfiguration wifiConfiguration = new WifiConfiguration();
															dialogWIFIDetails.setContentView(R.layout.wifi_password);
															wifiConfiguration.SSID = "\"" + wifiList[key][SSID] + "\"";
															// Security labels come from getSecurity, so both
															// WPA2 and WPA/WPA2 contain WPA and take the
															// pre-shared key path; the key is wrapped in double
															// quotes as the configuration expects for a
															// passphrase.
															if (wifiList[key][SECURITY].contains("WPA")) {
																wifiConfiguration.preSharedKey = "\"" + password.getText() + "\"";
																dialogWIFIDetails.cancel();
																waiterConnect = new AsyncTaskConnectWiFi(thisClass, wifiMgr, wifiList[key][SSID], false);
																waiterConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
															} else if (wifiList[key][SECURITY].contains("WEP")) {
																// WEP keys go into slot 0, which is also set as the
																// transmit key index.
																wifiConfiguration.wepKeys[0] = "\"" + password.getText() + "\"";
																wifiConfiguration.wepTxKeyIndex = 0;
																wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
																wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
																dialogWIFIDetails.cancel();
																waiterConnect = new AsyncTaskConnectWiFi(thisClass, wifiMgr, wifiList[key][SSID], false);
																waiterConnect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
															}
															// The configuration is added and enabled after the
															// branch; addNetwork returns the new network id
															// passed to enableNetwork.
															wifiMgr.enableNetwork(wifiMgr.addNetwork(wifiConfiguration), true);
														}
													});
												}
											}
										} else {
											// Already connected to this access point, so the
											// button acts as disconnect, closes the dialog and
											// rebuilds the list.
											wifiMgr.disconnect();
											dialogWIFIDetails.cancel();
											getWifiList();
										}
									}else{
										setWiFiDialogText(getString(R.string.wifi_fehler_2), "");
									}
								}
							});

							return true;
						}
					});

				}
			}
		}
	}

	/**
	 * Converts a frequency in MHz to a channel number by 5 MHz steps from each band's base,
	 * returning -1 outside both ranges; for example 2437 gives (2437 - 2412) / 5 + 1 = 6, and 5180
	 * gives (5180 - 5170) / 5 + 34 = 36.
	 */
	public static int convertFrequencyToChannel(int freq)
	{
		if (freq >= 2412 && freq <= 2484)
		{
			return (freq - 2412) / 5 + 1;
		}
		else if (freq >= 5170 && freq <= 5825)
		{
			return (freq - 5170) / 5 + 34;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Reduces the scan result's capabilities string to one label, and the check order decides
	 * ties: WEP wins first, a string with both WPA2 and WPA- becomes WPA/WPA2, EAP is tested
	 * before plain WPA2, and anything unmatched is OPEN.
	 */
	static String getSecurity(ScanResult result)
	{
		// For example [WPA2-EAP-CCMP] yields EAP, [WPA2-PSK-CCMP] yields WPA2, and
		// [WPA-PSK-TKIP][WPA2-PSK-CCMP] yields WPA/WPA2.
		if (result.capabilities.contains("WEP"))
		{
			return "WEP";
		}
		else if (result.capabilities.contains("WPA2")&& result.capabilities.contains("WPA-"))
		{
			return "WPA/WPA2";
		}
		else if (result.capabilities.contains("EAP"))
		{
			return "EAP";
		}
		else if (result.capabilities.contains("WPA2"))
		{
			return "WPA2";
		}
		else if (result.capabilities.contains("WPA"))
		{
			return "WPA";
		}
		else
		{
			return "OPEN";
		}
	}

	/**
	 * Exposes the current details dialog, the one most recently created by a row click or by
	 * onCreate.
	 */
	public Dialog getWiFiDialog(){
		return dialogWIFIDetails;
	}

	/**
	 * Reads the int as four bytes with the lowest byte first, matching the byte order of addresses
	 * from WifiManager; for example 0x0101A8C0 becomes 192.168.1.1.
	 */
	public String intToIp(int i) {
		return (i & 0xFF)  + "." +
				((i >> 8 ) & 0xFF) + "." +
				((i >> 16 ) & 0xFF) + "." +
				(i >> 24 & 0xFF );
	}

	/**
	 * Turns the shared dialog into a message box: the title is an error string followed by detail,
	 * and the password layout is reused with its input field and connect button hidden.
	 */
	public void setWiFiDialogText(String text, String detail){
		dialogWIFIDetails.setTitle(getActivity().getString(R.string.wifi_fehler_3) + " " + detail);
		dialogWIFIDetails.setContentView(R.layout.wifi_password);
		Button cancel = (Button) dialogWIFIDetails.findViewById(R.id.button_canncel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogWIFIDetails.dismiss();
			}
		});
		dialogWIFIDetails.show();
		((TextView) dialogWIFIDetails.findViewById(R.id.wifi_passsword_text)).setText(text);
		dialogWIFIDetails.findViewById(R.id.button_connect_password).setVisibility(View.GONE);
		dialogWIFIDetails.findViewById(R.id.wifi_password_edit).setVisibility(View.GONE);
	}

	/**
	 * Cancels the update task started in onCreate, allowing its thread to be interrupted, before
	 * the fragment goes away.
	 */
	@Override
	public void onDestroy() {
		asyncUpdateWIFIs.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Rebuilds the list on return, so changes made elsewhere, such as in the location settings
	 * opened from a row, show up at once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getWifiList();
	}
}
