package asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import gui.WiFiSaved;

/**
 * class for a loop for refreshing the saved networks list
 * 
 */
public class AsyncTaskWiFiSaved extends AsyncTask<Void, Void, Void> {
	private WiFiSaved wifiSaved;

	// constructor
	public AsyncTaskWiFiSaved(WiFiSaved wifiSaved) {
		super();
		this.wifiSaved = wifiSaved;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs until the fragment cancels it, so onPostExecute is never reached; the icons refresh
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
			Activity activity = wifiSaved != null ? wifiSaved.getActivity() : null;
			if (activity != null) {
					activity.runOnUiThread(new Thread(new Runnable() {
						@Override
						public void run() {				
							// Icons update only while the fragment is resumed.
							if (wifiSaved != null &&  wifiSaved.isResumed()) {
								wifiSaved.setPrefIcons();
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
