package gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import misc.Global;

import wifi.UpdateService;

/**
 * Launcher activity: shows the settings, starts the background service while it is switched on,
 * and asks for a rating or a battery optimisation exemption.
 */
public class Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Global global = new Global(getApplicationContext());
        setTheme(global.getTheme());
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new MainPreferenceScreen()).commit();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Global.isAppActivatedByUser = sharedPref.getBoolean("checkbox_onoff", true);
        if (Global.isAppActivatedByUser) {
            startService(new Intent(getApplicationContext(), UpdateService.class));
        }

        // Rate writes -1 once the user went to the store; until then every tenth start asks.
        int ratingCounter = sharedPref.getInt("ratingCounter", 0);
        if (ratingCounter != -1) {
            ratingCounter++;
            sharedPref.edit().putInt("ratingCounter", ratingCounter).apply();
            if (ratingCounter % 10 == 0) {
                startActivity(new Intent(getApplicationContext(), Rate.class));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                startActivity(new Intent(getApplicationContext(), Notification_DisableBatteryOpt.class));
            }
        }
    }
}
