package asynctask;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import misc.Global;

import tmb.wifi.locater.R;

/**
 * class for asking for wifi connection and doing some job(toast,autosync,...)
 * 
 */
public class AsyncTaskWaitForWiFi extends AsyncTask<Void, Void, Void> {
	private Context context;
	private WifiManager wifiMgr;
	/**
	 * Seconds to wait; each loop pass sleeps one second, with a default of 15.
	 */
	private int timeTillOff;
	private boolean showToasts;
	private boolean autoSync;

	// constructor, setup
	public AsyncTaskWaitForWiFi (Context context, WifiManager wifiMgr) {
		super();
		this.context = context;
		this.wifiMgr = wifiMgr;
		// reset wifiIsConnected flag
		Global.wifiIsConnected = false;
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference is stored as a string; a non-numeric value throws NumberFormatException.
		this.timeTillOff = Integer.parseInt(sharedPref.getString("keyWaitOff","15"));
		this.showToasts = sharedPref.getBoolean("checkbox_notification", true);
		this.autoSync = sharedPref.getBoolean("checkbox_autosync", false);
	}

	// wait for connection
	@Override
	protected Void doInBackground(Void... params) {
		// start a wifi scan
		wifiMgr.startScan();
		
		// delay for some seconds, loop is breaked when another wifi is connected, or timeout.
		for (int x = 0; x < timeTillOff; x++) {
			// if another wifi connected, dont disable
			if (wifiMgr.getConnectionInfo().getNetworkId() != -1) {
				// update variable
				Global.wifiIsConnected = true;
				// A network id other than -1 means the device joined a configured network.
				break;
			}
			// delay for one second
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		return null;
	}

	@Override
	/**
	 * result
	 */
	protected void onPostExecute(Void result) {
		if (!Global.wifiIsConnected) {
			// disable wifi
			wifiMgr.setWifiEnabled(false);
			// send toast
			if (showToasts) {
				Toast.makeText(context, context.getString(R.string.toast_noknownwifi),
							   Toast.LENGTH_SHORT).show();
			}
			// sync
			if (autoSync) {
				// With autosync set, master sync is switched off together with wifi.
				ContentResolver.setMasterSyncAutomatically(false);
			}
			// if wifi is not yet disabled, wait and disable again
			if (wifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
				// Runs on the UI thread, blocking it for one second before the one retry.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				wifiMgr.setWifiEnabled(false);
			}
		}
	}
}
