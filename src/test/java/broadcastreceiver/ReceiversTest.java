package broadcastreceiver;

import static gui.Device.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import gui.WifiDetails;

import java.util.List;

import misc.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import tmb.wifi.locater.R;

import wifi.UpdateService;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void screenOffSwitchesWifiOffAtOnceOrByAlarmThatScreenOnCancels() throws Exception {
        new ScreenOffBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(wifi().isWifiEnabled());

        prefs.edit().putBoolean("checkbox_screenOff", true).commit();
        new ScreenOffBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(wifi().isWifiEnabled());
        assertNull(alarms.getNextScheduledAlarm());

        wifi().setWifiEnabled(true);
        prefs.edit().putString("checkbox_screenOff_value", "5").commit();
        new ScreenOffBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(wifi().isWifiEnabled());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, alarm.getTriggerAtMs(), 1000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        new AlarmBroadcastReceiver().onReceive(app, fired);
        assertFalse(wifi().isWifiEnabled());

        new ScreenOnBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOnRestartsAForegroundService() {
        Global.startServiceInForeground = true;
        new ScreenOnBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Global.startServiceInForeground);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsTheServiceWhileItIsOn() {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(BootCompleteBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);

        new BootCompleteBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs.edit().putBoolean("checkbox_onoff", false).commit();
        new BootCompleteBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void detailsScreenAndRestarterAreRegistered() throws Exception {
        WifiDetails details = Robolectric.setupActivity(WifiDetails.class);
        assertNotNull(details.findViewById(R.id.wifi_signal));
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, ServiceRestarterBroadcastReceiver.class), 0));
        new ServiceRestarterBroadcastReceiver().onReceive(app, new Intent());
        assertEquals("---> Service Stoped! RESTART...", ShadowLog.getLogsForTag("wifi").get(0).msg);
    }
}
