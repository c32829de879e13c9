package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gui.Device.click;
import static gui.Device.idle;
import static gui.Device.screenOf;
import static gui.Device.started;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import misc.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tmb.wifi.locater.R;

import wifi.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void mainShowsTheSettingsAndStartsTheService() {
        Main main = Robolectric.setupActivity(Main.class);
        CheckBoxPreference onOff = (CheckBoxPreference) screenOf(main).findPreference("checkbox_onoff");
        assertTrue(onOff.isChecked());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Global.isAppActivatedByUser);
        assertEquals("15", prefs.getString("keyWaitOff", null));
        assertTrue(prefs.getBoolean("checkbox_airplaneMode", false));

        click(screenOf(main), "checkbox_onoff");
        assertFalse(prefs.getBoolean("checkbox_onoff", true));
        assertFalse(Global.isAppActivatedByUser);
        shadowOf(app).clearStartedServices();
        click(screenOf(main), "checkbox_onoff");
        assertTrue(Global.isAppActivatedByUser);
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceSwitchedOffIsNotStarted() {
        prefs.edit().putBoolean("checkbox_onoff", false).commit();
        Robolectric.setupActivity(Main.class);
        assertFalse(Global.isAppActivatedByUser);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void themeFollowsTheDarkSetting() {
        assertEquals(R.style.DarkAppTheme, new Global(app).getTheme());
        prefs.edit().putBoolean("checkbox_changeThemeToDark", false).commit();
        assertEquals(R.style.BaseAppTheme, new Global(app).getTheme());
    }

    @Test
    public void everyTenthStartAsksForARatingUntilTheStoreWasOpened() {
        prefs.edit().putInt("ratingCounter", 8).commit();
        Robolectric.setupActivity(Main.class);
        assertFalse(started().contains(Rate.class.getName()));
        Robolectric.setupActivity(Main.class);
        assertTrue(started().contains(Rate.class.getName()));

        shadowOf(app).checkActivities(true);
        Rate noStore = Robolectric.setupActivity(Rate.class);
        noStore.findViewById(R.id.store).performClick();
        assertEquals(10, prefs.getInt("ratingCounter", 0));
        assertTrue(noStore.isFinishing());
        shadowOf(app).checkActivities(false);

        Rate rate = Robolectric.setupActivity(Rate.class);
        rate.findViewById(R.id.store).performClick();
        assertEquals(-1, prefs.getInt("ratingCounter", 0));
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals("market://details?id=tmb.wifi.locater", store.getDataString());
        assertTrue(rate.isFinishing());

        for (int i = 0; i < 10; i++) {
            Robolectric.setupActivity(Main.class);
        }
        assertFalse(started().contains(Rate.class.getName()));
        assertEquals(-1, prefs.getInt("ratingCounter", 0));

        Rate closed = Robolectric.setupActivity(Rate.class);
        closed.findViewById(R.id.close_button).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void batteryPromptOnlyWhileNotExemptAndYesOpensTheSettings() {
        Robolectric.setupActivity(Main.class);
        assertTrue(started().contains(Notification_DisableBatteryOpt.class.getName()));

        Notification_DisableBatteryOpt prompt = Robolectric.setupActivity(Notification_DisableBatteryOpt.class);
        prompt.findViewById(R.id.yes_button).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(prompt).getNextStartedActivity().getAction());
        assertTrue(prompt.isFinishing());
        Notification_DisableBatteryOpt no = Robolectric.setupActivity(Notification_DisableBatteryOpt.class);
        no.findViewById(R.id.no_button).performClick();
        assertTrue(no.isFinishing());
        assertNull(shadowOf(no).getNextStartedActivity());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Robolectric.setupActivity(Main.class);
        assertFalse(started().contains(Notification_DisableBatteryOpt.class.getName()));
    }

    @Test
    public void importExportLogsExactlyTheTickedNetworks() {
        for (String ssid : new String[]{"A", "B", "C"}) {
            Device.save(ssid, "OPEN");
        }
        Main main = Robolectric.setupActivity(Main.class);
        click(screenOf(main), "prefImportExport");
        AlertDialog dialog = (AlertDialog) ((ImportExport) main.getFragmentManager().findFragmentByTag("importExport")).getDialog();
        assertEquals(4, dialog.getListView().getCount());
        assertEquals("B", dialog.getListView().getItemAtPosition(2).toString());
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getListView().performItemClick(null, 3, 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wifi")) {
            if (item.msg.startsWith("___> ")) {
                logged.add(item.msg);
            }
        }
        assertEquals(List.of("___> \"B\"", "___> \"C\"").toString(), logged.toString());
    }
}
