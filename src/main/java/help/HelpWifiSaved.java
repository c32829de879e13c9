package help;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import tmb.wifi.locater.R;

/**
 * Help on the icons and actions of the saved networks list.
 */
public class HelpWifiSaved extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        ((TextView) findViewById(R.id.help_text)).setText(R.string.help_wifiSaved);
    }
}
