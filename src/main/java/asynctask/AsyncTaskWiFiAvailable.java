package asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import gui.WiFiAvailable;

/**
 * class for a loop for refreshing the complete availableWiFi list, every 5
 * seconds
 * 
 */
public class AsyncTaskWiFiAvailable extends AsyncTask<Void, Void, Void> {
	private WiFiAvailable networkAvailable;

	// constructor
	public AsyncTaskWiFiAvailable(WiFiAvailable networkAvailable) {
		super();
		this.networkAvailable = networkAvailable;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs until the fragment cancels it, so onPostExecute is never reached; the list refreshes
		// every 5 seconds.
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
			}
			if (isCancelled()) {
				return null;
			}
			// Read once: the fragment may detach at any time, and getActivity() then gives null.
			Activity activity = networkAvailable != null ? networkAvailable.getActivity() : null;
			if (activity != null) {
					activity.runOnUiThread(new Thread(new Runnable() {
						@Override
						public void run() {				
							// Checked again on the UI thread because the fragment may detach or
							// pause between post and run.
							if (networkAvailable != null && networkAvailable.isAdded() && networkAvailable.isResumed()) {
								networkAvailable.getWifiList();
							}
				} }));
			}
		}
	}

	/**
	 * result
	 */
	@Override
	protected void onPostExecute(Void result) {
	}
}
