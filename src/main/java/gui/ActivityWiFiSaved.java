/*
 * Shows the WiFiSaved fragment as the whole screen and takes its theme from Global. It offers an
 * options menu whose help item opens the saved-networks help screen.
 */
package gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import help.HelpWifiSaved;

import misc.Global;

import tmb.wifi.locater.R;

public class ActivityWiFiSaved extends AppCompatActivity {

    // Menu Anzeigen ///////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wifisaved, menu);
        // Removed right after inflating, so the passwords toggle never shows in this menu.
        menu.removeItem(R.id.menuWIFISaved_Passwords);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menuWIFISaved_Passwords:
                // The check mark is flipped by hand, because options menu items do not toggle
                // themselves.
                item.setChecked(!item.isChecked());
                return true;

            case R.id.menuWIFISaved_help:
                Intent iHilfe = new Intent();
                iHilfe.setClass(getApplicationContext(), HelpWifiSaved.class);
                startActivity(iHilfe);
                return true;
        }

        // Other ids go to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    // Erzeugen des Fragmentmanager ////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new WiFiSaved()).commit();

        // Setze Theme
        Global global = new Global(getApplicationContext());
        setTheme(global.getTheme());
    }
}
