package gui;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): launches the launcher activity under Robolectric, as the launcher
 * does, and prints what its screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("tmb.wifi.locater");
        Main main = (Main) Robolectric.buildActivity(Main.class, launch).setup().get();
        System.out.println("== " + main.getTitle() + " (" + launch.getComponent().getClassName() + ")");
        PreferenceFragment screen = (PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
        print(screen.getPreferenceScreen(), "");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            String value = pref.hasKey() && pref.getSharedPreferences().contains(pref.getKey())
                    ? " = " + pref.getSharedPreferences().getAll().get(pref.getKey()) : "";
            System.out.println(indent + pref.getTitle() + (pref.getSummary() == null ? "" : " (" + pref.getSummary() + ")")
                    + (pref instanceof PreferenceGroup ? ":" : value));
            if (pref instanceof PreferenceGroup) {
                print((PreferenceGroup) pref, indent + "  ");
            }
        }
    }
}
