/*
 * Asks whether to change battery optimization. Yes opens the system list of battery optimization
 * settings on Android 6.0 and later, and no just closes; both buttons finish the screen.
 */
package gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import tmb.wifi.locater.R;

public class Notification_DisableBatteryOpt extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_batteryopt);

		Button button = (Button) findViewById(R.id.yes_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                Intent iBattery = null;

				//  Battery Optimisation für Akkulaufzeit
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					iBattery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				}

				// Below API 23 the intent stays null, so yes only closes the screen.
				if (iBattery != null) {
					startActivity(iBattery);
				}
	            // Finishing after starting settings means going back from there skips this prompt.
	            finish();
			}
		});

		button = (Button) findViewById(R.id.no_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
