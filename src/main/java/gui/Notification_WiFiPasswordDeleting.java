package gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import tmb.wifi.locater.R;

/**
 * Shown when the system kept a network that the user deleted. Yes opens the system's Wi-Fi
 * settings; both buttons finish this activity.
 */
public class Notification_WiFiPasswordDeleting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_wifipassworddeleting);

		Button button = (Button) findViewById(R.id.yes_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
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
