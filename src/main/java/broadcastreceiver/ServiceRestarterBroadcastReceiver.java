package broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Only logs the call; nothing is restarted here.
 */
public class ServiceRestarterBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("wifi", "---> Service Stoped! RESTART...");
	}
}
