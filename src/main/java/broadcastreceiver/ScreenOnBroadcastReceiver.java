package broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import misc.Global;

import wifi.UpdateService;

public class ScreenOnBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("wifi", "---> ScreenOnBroadcastReceiver (" + intent.getAction() + ") <---");

		// collect values from sharedPreferences
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// get option if wifi should turned off on 'display off'
		boolean screenOff = sharedPref.getBoolean("checkbox_screenOff", false);

		// reset callFromScreenOffReceiver flag
		Global.callFromScreenOffReceiver = false;

		// cancel a pending wifi off alarm
		if (screenOff) {
			// if option is enabled, try do unregister the registered wifi off alarm (from screen off receiver)
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// an equal pending intent is needed to cancel the alarm
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmBroadcastReceiver.class), 0);
			if (alarmManager != null) {
				// Matches the alarm by request code 0 and the same AlarmBroadcastReceiver intent.
				alarmManager.cancel(alarmIntent);
			}
		}
		
		// if the service was started in foreground, stop it before restarting
		Intent serverService = new Intent(context, UpdateService.class);
		if (Global.startServiceInForeground) {
			// A service started in the foreground is stopped first, so the plain startService
			// below starts it again.
			context.stopService(serverService);
			Global.startServiceInForeground = false;
		}
			
		// start background service	
		try {
			// Same fallback as at boot: from API 26 the start may throw, and the foreground start
			// is recorded in the flag.
			context.startService(serverService);
		} catch(IllegalStateException e) {
			Log.d("wifi", "---> ScreenOnBroadcastReceiver #IllegalStateException#" + e);
			if (Build.VERSION.SDK_INT >= 26) {
				Global.startServiceInForeground = true;
				context.startForegroundService(serverService);
			}
		}
	}
}
