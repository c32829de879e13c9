package broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import misc.Global;

import wifi.UpdateService;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("wifi", "---> BootCompleteBroadcastReceiver");

		// collect values from sharedPreferences
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// get 'background activity' checkbox
		boolean serviceOn = sharedPref.getBoolean("checkbox_onoff", true);

		// if background updates enabled
		if (serviceOn) {
			// start background service
			Intent serviceIntent = new Intent(context, UpdateService.class);
			// From API 26, startService throws IllegalStateException while the app is in the
			// background.
			try {
			context.startService(serviceIntent);
			} catch(IllegalStateException e) {
				Log.d("wifi", "---> ScreenOnBroadcastReceiver #IllegalStateException#" + e);
				if (Build.VERSION.SDK_INT >= 26) {
					// Recorded so ScreenOnBroadcastReceiver stops the foreground service before
					// restarting it; below API 26 nothing is started.
					Global.startServiceInForeground = true;
					context.startForegroundService(serviceIntent);
				}
			}
		}
	}
}
