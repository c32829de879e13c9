package asynctask;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import gui.WiFiAvailable;

import tmb.wifi.locater.R;

/**
 * class for connecting to a wifi (connect-progess bar dialog)
 * 
 */
public class AsyncTaskConnectWiFi extends AsyncTask<Void, Void, Void> {
	/**
	 * Owning fragment; its activity hosts the dialog and receives every UI update.
	 */
	private WiFiAvailable classWIFIAvailable;
	private WifiManager wifiMgr;
	private ProgressDialog progressBar;
	/**
	 * Null means the user cancelled; onPostExecute picks its outcome from this value.
	 */
	private SupplicantState status;
	private boolean noIP;
	private String ssid;
	/**
	 * Counts one-second polls; more than 20 ends the attempt after about 21 seconds.
	 */
	private int counter;
	private boolean existsBefore;
	/**
	 * Last network id seen other than -1, kept so the network can still be removed after the
	 * connection info resets.
	 */
	private int networkID;

	// constructor, setup context and wifiManager
	public AsyncTaskConnectWiFi(WiFiAvailable classWIFIAvailable,
			WifiManager wifiMgr, String ssid, boolean existsBefore) {
		super();
		this.wifiMgr = wifiMgr;
		this.classWIFIAvailable = classWIFIAvailable;
		this.ssid = ssid;
		this.counter = 0;
		this.existsBefore = existsBefore;
		// -1 stands for no network id seen yet.
		this.networkID = -1;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Throws if this pooled thread already has a looper from an earlier task, so the
			// exception is only printed.
			Looper.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		/**
		 * update dialog and set already connecting message
		 */
		classWIFIAvailable.getActivity().runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				if (classWIFIAvailable != null) {
					// The dialog is created on the UI thread, so progressBar can still be null
					// during the first polls; every check below tests for null first.
					progressBar = new ProgressDialog(classWIFIAvailable.getActivity());
					progressBar.setTitle(classWIFIAvailable.getActivity().getString(R.string.wifi_connecting_1)
							+ " " + ssid + " ...");
					progressBar.setCancelable(true);
					progressBar
							.setButton(
									DialogInterface.BUTTON_NEGATIVE,
									classWIFIAvailable.getActivity().getString(R.string.button_cancel2),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Closing the dialog is how cancel works: the polling
											// loops see isShowing() false and set status to null.
											progressBar.dismiss();
										}
									});
					progressBar.show();
				}
			} }));

		// every second, do something
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			counter++;
			// The value left here after the loop decides which branch onPostExecute takes.
			status = wifiMgr.getConnectionInfo().getSupplicantState();
			if (wifiMgr.getConnectionInfo().getNetworkId() != -1) {
				networkID = wifiMgr.getConnectionInfo().getNetworkId();
			}

			// check for an ip address
			if (status == SupplicantState.COMPLETED) {
				// Counts one-second waits for an address; x > 20 stops it on the 22nd pass, about
				// 22 seconds.
				int x = 0;
				noIP = false;
				/**
				 * update dialog message, for connection get IP address
				 */
				classWIFIAvailable.getActivity().runOnUiThread(new Thread(new Runnable() {
						@Override
						public void run() {
							if (classWIFIAvailable != null) {
								progressBar.setMessage(classWIFIAvailable.getActivity().getString(R.string.wifi_connect_status_ip));
							}
						} }));

				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// 0 means no IPv4 address assigned yet.
					if (this.wifiMgr.getConnectionInfo().getIpAddress() != 0) {
						break;
					}
					// if still no ip after 20 seconds, stop
					else if (x > 20) {
						noIP = true;
						break;
					}
					// check cancel button
					else if (this.progressBar != null && this.progressBar.isShowing() == false) {
						status = null;
						break;
					}
					x++;
				}
				// The outer loop always ends after the address wait, whatever its result.
				break;
			}
			// check for error
			else if (status == SupplicantState.DISCONNECTED
					|| wifiMgr.getWifiState() == WifiManager.WIFI_STATE_DISABLED
					|| status == SupplicantState.INACTIVE
					|| counter > 20) {
				// DISCONNECTED, INACTIVE or disabled wifi end the attempt, and status keeps that
				// value for onPostExecute.
				break;
			}
			// check cancel button
			else if (progressBar != null && progressBar.isShowing() == false) {
				status = null;
				break;
			}
			/**
			 * update dialog network status message
			 */
			classWIFIAvailable.getActivity().runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					if (classWIFIAvailable != null) {
						// Reads the field when the UI thread runs, which may be newer than the
						// polled value.
						if (status == SupplicantState.FOUR_WAY_HANDSHAKE) {
							progressBar.setMessage(classWIFIAvailable.getActivity()
									.getString(R.string.wifi_connect_status_auth));
						} else {
							progressBar.setMessage(classWIFIAvailable.getActivity()
									.getString(R.string.wifi_connect_status_connecting));
						}
					}
				} }));
		}
		return null;
	}

	@Override
	/**
	 * result
	 */
	protected void onPostExecute(Void result) {
		if (progressBar != null) {
			if (progressBar.isShowing()) {
				progressBar.dismiss();
			}
			progressBar = null;
		}
		// Disabled wifi is checked first, so it wins over cancel, timeout and missing address.
		if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			/**
			 * set 'wifi_fehler_2' situation
			 */
			classWIFIAvailable.getActivity().runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					if (classWIFIAvailable != null) {
						classWIFIAvailable.setWiFiDialogText(
								classWIFIAvailable.getActivity().getString(R.string.wifi_fehler_2),
								"(" + ssid + ")");
						if (!existsBefore) {
							// The current connection id is -1 once wifi is off, so the saved networkID
							// is removed.
							wifiMgr.removeNetwork(networkID);
							wifiMgr.saveConfiguration();
						}
					}
				} }));
		} else if (status == null) {
			// connect cancelled, remove network
			if (!existsBefore) {
				// Only a network added for this attempt is removed; saveConfiguration persists the
				// removal.
				wifiMgr.removeNetwork(networkID);
				wifiMgr.saveConfiguration();
			}
		}
		// connect was successful but could not get any IP address
		else if (noIP) {
			classWIFIAvailable.setWiFiDialogText(
					classWIFIAvailable.getActivity().getString(R.string.wifi_noIpAddress),
					"");
			// remove network from phone
			if (!existsBefore) {
				wifiMgr.removeNetwork(networkID);
				wifiMgr.saveConfiguration();
			}
			// connect was successful
		} else if (status == SupplicantState.COMPLETED) {
			// Only COMPLETED with an address lands here; a timeout in any other state fails.
			classWIFIAvailable.getWiFiDialog().cancel();
			classWIFIAvailable.getWifiList();
			// connect attempt was not successfully
		} else {
			/**
			 * set 'wifi_fehler_1' situation
			 */
			classWIFIAvailable.getActivity().runOnUiThread(new Thread(new Runnable() {
					@Override
					public void run() {
						if (classWIFIAvailable != null) {
							classWIFIAvailable.setWiFiDialogText(
								classWIFIAvailable.getActivity().getString(R.string.wifi_fehler_1),
								"(" + ssid + ")");
							// remove network from phone
							if (!existsBefore) {
								wifiMgr.removeNetwork(networkID);
								wifiMgr.saveConfiguration();
							}
						}
					} }));
		}
	}
}
