package gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tmb.wifi.locater.R;

/**
 * Explains why the location permission is asked for; the button closes it.
 */
public class Notification_PermissionLocation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_permissionlocation);

		Button button = (Button) findViewById(R.id.close_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
