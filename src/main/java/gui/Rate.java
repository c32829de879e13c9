/*
 * Shows a rating prompt with a close button and a store button. The store button opens the app's
 * store page through a market: link and, once that page opens, records in default shared
 * preferences that the prompt is done. Either button then finishes the screen.
 */
package gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import tmb.wifi.locater.R;

public class Rate extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate);

        // The application context is captured for the store listener, which reads shared
        // preferences with it.
        final Context context = getApplicationContext();

        Button button = (Button) findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                 finish();
            }
        });

       button = (Button) findViewById(R.id.store);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SharedPreferences sharedPref       = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor sharEdit  = sharedPref.edit();

                // market: links are handled only by an installed store app; without one,
                // startActivity throws and the catch below runs.
                Uri webpage = Uri.parse("market://details?id=tmb.wifi.locater");
                Intent iStore = new Intent(Intent.ACTION_VIEW, webpage);
                try {
                    startActivity(iStore);
                    // Sets ratingCounter to -1 only once the store has opened, so the prompt comes
                    // back on a device without a store app.
                    sharEdit.putInt("ratingCounter", -1);
                    sharEdit.apply();
                } catch (ActivityNotFoundException e) {
                    // Only logged; the user sees no message and the screen still closes.
                    e.printStackTrace();
                }

                finish();
            }
        });
    }
}
