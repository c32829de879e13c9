package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import misc.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wifi.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void mainShowsTheSettingsAndStartsTheService() {
        Main main = Robolectric.setupActivity(Main.class);
        PreferenceFragment screen = (PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference onOff = (CheckBoxPreference) screen.findPreference("checkbox_onoff");
        assertTrue(onOff.isChecked());
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertTrue(Global.isAppActivatedByUser);
        assertEquals("15", PreferenceManager.getDefaultSharedPreferences(main).getString("keyWaitOff", null));
    }
}
