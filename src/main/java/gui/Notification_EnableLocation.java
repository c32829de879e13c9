/*
 * Asks the user to turn on location: yes opens the system location settings, no closes the prompt,
 * and both finish the screen.
 */
package gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import tmb.wifi.locater.R;

public class Notification_EnableLocation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_location);

		Button button = (Button) findViewById(R.id.yes_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent iGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(iGPS);
				// Finishing right after launching settings keeps the prompt from reappearing when
				// the user comes back.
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
