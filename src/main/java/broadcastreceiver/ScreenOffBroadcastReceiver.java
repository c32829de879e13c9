package broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import misc.Global;

public class ScreenOffBroadcastReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
		Log.d("wifi", "---> ScreenOffBroadcastReceiver");

		// collect values from sharedPreferences
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// get option if wifi should turned off on 'display off'
		boolean screenOff = sharedPref.getBoolean("checkbox_screenOff", false);

		// set default to false on every screen off receiver call, preventing unwanted wifi shutdown
		Global.displayOffWifiOffAlarm = false;
		// Cleared again by ScreenOnBroadcastReceiver.
		Global.callFromScreenOffReceiver = true;
		
		// if option is enabled that wifi must turned off
		if (screenOff) {
			// set flag, only turning off wifi when 'displayOffWifiOffAlarm' is true
			Global.displayOffWifiOffAlarm = true;
			// get the delay value - the value from selected preference was saved in readable minutes (UI) but 
			// for calculation we need milliseconds!
			int delay = (Integer.parseInt(sharedPref.getString("checkbox_screenOff_value", "0"))*60*1000);
			// if delay is > 0, set a alarm, otherwise disable wifi immediately
			if (delay != 0) {
				// get alarm manager 
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// set pending intent
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmBroadcastReceiver.class), 0);
				// set alarm calling the AlarmBroadcastReceiver after the delay
				int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
				// Example: a value of "5" gives 5*60*1000 = 300000 ms. ELAPSED_REALTIME_WAKEUP
				// fires even while the device sleeps. Request code 0 and the
				// AlarmBroadcastReceiver intent must match the ones in ScreenOnBroadcastReceiver
				// so the alarm can be cancelled.
				alarmManager.set(alarmType, SystemClock.elapsedRealtime() + delay, alarmIntent);
			} else {
				// create an access to wifimanager
				WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// A delay of zero turns wifi off at once.
				wifi.setWifiEnabled(false);
			}
		}
	}
}
