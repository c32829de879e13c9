/*
 * Activity that only shows the wifi_details layout; it keeps no state and handles no input.
 */
package gui;

import android.app.Activity;
import android.os.Bundle;

import tmb.wifi.locater.R;

public class WifiDetails extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_details);

    }

}
