/*
 * Hosts the WiFiAvailable fragment and ties four checkable menu options to it and to default
 * shared preferences. onCreate reads the four stored flags, passes the true ones to the fragment
 * before attaching it, and keeps them in fields so onCreateOptionsMenu can show matching check
 * marks. Each toggle flips its check mark, stores the new value under its preference key, hands it
 * to the fragment and asks the fragment to reload its list. The help item opens a separate help
 * screen.
 */
package gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import help.HelpWiFiAvailable;

import misc.Global;

import tmb.wifi.locater.R;

public class ActivityWiFiAvailable extends AppCompatActivity {

    /**
     * Set only in onCreate; the toggles below never write back to these fields, so after startup
     * the menu items and stored preferences carry the current state.
     */
    private boolean menuShowBSSID;
    private boolean menuShowAll;
    private boolean menuHighlightSaved;

    private WiFiAvailable wiFiAvailable;

    boolean menuJustOpen;


    // Menu Anzeigen ///////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wifiavailable, menu);

        // Only true flags are applied; the others keep whatever default the menu resource gives
        // each item.
        if(menuJustOpen) {menu.findItem(R.id.menuWIFIAvailable_justOpen).setChecked(true);}
        if(menuShowBSSID){menu.findItem(R.id.menuWIFIAvailable_showBSSID).setChecked(true);}

        if(menuShowAll)         {menu.findItem(R.id.menuWIFIAvailable_showAll).setChecked(true);}
        if(menuHighlightSaved)  {menu.findItem(R.id.menuWIFIAvailable_highlightSaved).setChecked(true);}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Default shared preferences; the keys written below are the same ones onCreate reads at
        // startup.
        SharedPreferences sharedPref       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor sharEdit  = sharedPref.edit();

        switch (item.getItemId()) {

            case R.id.menuWIFIAvailable_highlightSaved:

                // Options menu items do not toggle their own check state, so the handler flips it
                // and then reads the new value.
                item.setChecked(!item.isChecked());

                // Deaktive Checked Save to Shared

                if(item.isChecked()) {
                    sharEdit.putBoolean("checkedHighlightSaved", true);
                    wiFiAvailable.setMenuhighlightSaved(true);
                } else {
                    sharEdit.putBoolean("checkedHighlightSaved", false);
                    wiFiAvailable.setMenuhighlightSaved(false);
                }

                // Neue Liste laden
                sharEdit.commit();
                // The reload comes after the flag is set and stored, so the new list uses the new
                // setting.
                wiFiAvailable.getWifiList();
                return true;

            case R.id.menuWIFIAvailable_justOpen:

                item.setChecked(!item.isChecked());

                // Deaktive Checked Save to Shared

                if(item.isChecked()) {
                    sharEdit.putBoolean("checkedJustOpen", true);
                    wiFiAvailable.setMenuJustOpen(true);
                } else {
                    sharEdit.putBoolean("checkedJustOpen", false);
                    wiFiAvailable.setMenuJustOpen(false);
                }

                // Neue Liste laden
                sharEdit.apply();
                // apply writes to disk in the background, while the other toggles use commit,
                // which writes synchronously; both update the in-memory value at once, so this
                // reload still sees the new flag.
                wiFiAvailable.getWifiList();
                return true;

            case R.id.menuWIFIAvailable_showBSSID:

                item.setChecked(!item.isChecked());

                // Deaktive Checked Save to Shared

                if(item.isChecked()) {
                    sharEdit.putBoolean("checkedShowBSSID", true);
                    wiFiAvailable.setMenushowBSSID(true);
                } else {
                    sharEdit.putBoolean("checkedShowBSSID", false);
                    wiFiAvailable.setMenushowBSSID(false);
                }

                // Neue Liste laden
                sharEdit.commit();
                wiFiAvailable.getWifiList();
                return true;

            case R.id.menuWIFIAvailable_showAll:

                item.setChecked(!item.isChecked());

                // Deaktive Checked Save to Shared

                if(item.isChecked()) {
                    sharEdit.putBoolean("checkedShowAll", true);
                    wiFiAvailable.setMenushowAll(true);
                } else {
                    sharEdit.putBoolean("checkedShowAll", false);
                    wiFiAvailable.setMenushowAll(false);
                }
                // Neue Liste laden
                sharEdit.commit();

                wiFiAvailable.getWifiList();
                return true;

            case R.id.menuWIFIAvailable_help:
                Intent iHilfe = new Intent();
                iHilfe.setClass(getApplicationContext(), HelpWiFiAvailable.class);
                startActivity(iHilfe);
                return true;
        }
        // Unmatched ids fall through to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global global = new Global(getApplicationContext());
        // The theme is set before the fragment builds any views, so those views pick it up.
        setTheme(global.getTheme());

        // Created first so the stored flags can be passed to it before it is attached.
        wiFiAvailable = new WiFiAvailable();

        // Hole Menuzustand aus Speicher
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        menuJustOpen      = sharedPref.getBoolean("checkedJustOpen", false);
        menuShowAll       = sharedPref.getBoolean("checkedShowAll", false);
        menuShowBSSID     = sharedPref.getBoolean("checkedShowBSSID", false);
        menuHighlightSaved= sharedPref.getBoolean("checkedHighlightSaved", false);

        // Setze MenuZustand in Seite
        if(menuJustOpen )       {wiFiAvailable.setMenuJustOpen(true);}
        if(menuShowAll  )       {wiFiAvailable.setMenushowAll(true);}
        if(menuShowBSSID)       {wiFiAvailable.setMenushowBSSID(true);}
        if(menuHighlightSaved)  {wiFiAvailable.setMenuhighlightSaved(true);}

        // Replacing android.R.id.content makes the fragment fill the activity's whole content area
        // without a layout file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, wiFiAvailable).commit();
    }
}
