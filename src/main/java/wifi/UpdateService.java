/*
 * Background service that, on each start, either turns Wi-Fi on and waits for a connection or,
 * when already connected, may reconnect to a stronger access point of the same network, and counts
 * connections per BSSID in the database. onCreate optionally promotes the service to the
 * foreground and replaces the screen-on and screen-off receivers held in Global. onStartCommand is
 * guarded by Global.serviceIsRunning: it sets the flag, and each branch clears it again, some only
 * after a background thread ends. The enable path runs onStartCommand, a delay thread,
 * controlWifi, the wait task and a polling thread, ending in setConnectCounter.
 */
package wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import asynctask.AsyncTaskWaitForWiFi;

import broadcastreceiver.ScreenOffBroadcastReceiver;
import broadcastreceiver.ScreenOnBroadcastReceiver;

import database.DBHandler;

import gui.Main;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import misc.Global;

import tmb.wifi.locater.R;

import trial.Trial;

public class UpdateService extends Service {

    /**
     * Both fields are set in onCreate and read by onStartCommand and by the worker threads it
     * starts.
     */
    private WifiManager wifiMgr;
    private SharedPreferences sharedPreferences;



    /**
     * The system creates the service through this public no-argument constructor; all setup
     * happens in onCreate.
     */
    public UpdateService() {
    }


    /* wird immer einmal aufgerufen, vor onStartCommand */
    public void onCreate() {
        super.onCreate();

        Log.d("wifi", "---> UpdateService - onCreate");

        // Get an instance of the WifiManager
        wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // ===================================================================
        // IN DEN VORDERGRUND
        if (Global.startServiceInForeground) { // Toggle -> ForegroundService start
            Log.d("wifi", "---> UpdateService - Im Vordergrund gestartet");
            Intent notificationIntent = new Intent(getApplicationContext(), Main.class);
            // Tapping the ongoing notification opens Main.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

            // show a permanent notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This channel id must match the one given to the builder below, or the
                // notification would have no channel.
                String NOTIFICATION_CHANNEL_ID = "WiFiLocator.Foreground.Service";
                String channelName = "WiFiLocator Foreground Service";
                // From Android O on, a channel must exist before the notification can be posted.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                notificationChannel.setLightColor(Color.BLUE);
                // The channel has no importance and is hidden on the lock screen, keeping the
                // required foreground notification quiet.
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
                Notification notification = notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.notifi)
                        .setContentTitle("WiFi Locator")
                        .setPriority(NotificationManager.IMPORTANCE_MIN)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent)
                        .build();
                // startForeground needs a nonzero id; this branch uses 2 and the branch before
                // Android O uses 1.
                startForeground(2, notification);
            }
            else {
                // Before Android O no channel is needed, so the builder is made without one and
                // adds its text from resources.
                startForeground(1,
                        new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.notifi)
                .setContentTitle("WiFi Locator")
                .setContentIntent(pendingIntent)
                .setContentText(getText(R.string.title_notifi))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build());
            }
        }
        else {
            Log.d("wifi", "---> UpdateService - NICHT im Vordergrund gestartet");
        }


        // Lifts StrictMode detection for the current thread, the main thread that also runs
        // onStartCommand.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); StrictMode.setThreadPolicy(policy);

        // unregister previous receiver
        try {
            // Drops the receiver left by an earlier service instance, so screen events are not
            // handled twice; when none was registered the call throws and the catch only logs.
            getApplicationContext().unregisterReceiver(Global.screenOffReceiver);
        } catch (Exception ex) {
           Log.d("wifi", "---> UpdateService - #Exception# unregisterReceiver screenOffReceiver");
        }
        Global.screenOffReceiver = new ScreenOffBroadcastReceiver();
        IntentFilter filterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, and onDestroy does not unregister it, so it stays
        // active until the next onCreate replaces it.
        getApplicationContext().registerReceiver(Global.screenOffReceiver, filterScreenOff);



        // unregister previous receiver
        try {
            getApplicationContext().unregisterReceiver(Global.screenOnReceiver);
        } catch (Exception ex) {
            Log.d("wifi", "---> UpdateService - #Exception# unregisterReceiver screenOnReceiver");
        }

        Global.screenOnReceiver = new ScreenOnBroadcastReceiver();
        // Unlocking (USER_PRESENT) and the screen turning on both reach the same receiver.
        IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filterScreenOn.addAction(Intent.ACTION_SCREEN_ON);
        getApplicationContext().registerReceiver(Global.screenOnReceiver, filterScreenOn);



    }

    /**
     * Runs on the main thread for every start request, so all waiting is moved to new threads.
     */
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d("wifi", "---> UpdateService - onStart (" + startId + ")");


        // Skips all work while an earlier run is still in progress or when the user has
        // deactivated the app.
        if (!Global.serviceIsRunning && Global.isAppActivatedByUser) {

            boolean trialIsOver = false;
            // Set before any work, so start requests that arrive while the background threads run
            // are ignored.
            Global.serviceIsRunning = true;

            if (Trial.isTrial) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
                Date date = null;
                try {
                    date = format.parse(Trial.expirationDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Once the expiry time has passed, a notification is shown and trialIsOver sends
                // control to the else branch, which only clears the running flag.
                if (System.currentTimeMillis() > date.getTime()) {
                    showTrialEndMessage();
                    trialIsOver = true;
                }
            }


            // A network id of -1 means no network is connected; enabling is tried only then, and
            // only if the trial is not over and no hotspot is active.
            if (wifiMgr.getConnectionInfo().getNetworkId() == -1 && !trialIsOver && !checkIfWifiHotspotActive(wifiMgr)) {

                Global.wifiIsConnected = false;

                boolean checkPreferenceNotEnableWifi = sharedPreferences.getBoolean("checkbox_notEnable", false);
                boolean checkPreferenceAirplaneMode = sharedPreferences.getBoolean("checkbox_airplaneMode", true);

                // wifiIsConnected was just set to false, so in effect this depends only on
                // checkbox_notEnable (default false); when it is set, Wi-Fi is switched off and
                // the run ends.
                if (checkPreferenceNotEnableWifi && !Global.wifiIsConnected) {
                    wifiMgr.setWifiEnabled(false);
                    Global.serviceIsRunning = false;
                }
                else {
                    // wifi einschalten
                    // Prüfe auf eingeschalteten Flugmodus / keep wifi disable
                    if (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0 && checkPreferenceAirplaneMode) {
                        // Verzögerungsmodus

                        final int delayWiFiActivation = Integer.parseInt(sharedPreferences.getString("keyWaitOn", "0"));
                        // Reached only when airplane mode is off and checkbox_airplaneMode
                        // (default true) is set; keyWaitOn is a count of seconds, and its default
                        // of 0 means no wait.
                        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                            // The wait sleeps, so it runs on its own thread instead of blocking
                            // the main thread.
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    // wait while the screen stays on, at most delayWiFiActivation seconds
                                    int cycle = 0;
                                    // With a delay of 3 and the screen on throughout, three
                                    // one-second sleeps pass and controlWifi runs; if the screen
                                    // turns off after one second, the loop stops and the check
                                    // below ends the run without touching Wi-Fi.
                                    while (pm.isScreenOn() && cycle < delayWiFiActivation) {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        cycle++;
                                    }

                                    if (pm.isScreenOn()) {
                                        controlWifi();
                                    }
                                    else {
                                        Global.serviceIsRunning = false;
                                    }
                                }
                            });
                            t.start();

                    }
                    else {
                        // Airplane mode is on or checkbox_airplaneMode is unset, so Wi-Fi is left
                        // as it is.
                        Global.serviceIsRunning = false;
                    }


                }
            }
            else {
                // The else branch also catches the trial-over and hotspot cases; only a real
                // connection leads to the stronger-signal check.
                if (wifiMgr.getConnectionInfo().getNetworkId() != -1) {
                    // Wlan ist verbunden
                    Global.wifiIsConnected = true;

                    // The roaming check stays off unless checkbox_betterSignalCheck is set.
                    boolean checkPreferenceBetterSignalCheck = sharedPreferences.getBoolean("checkbox_betterSignalCheck", false);

                    if (checkPreferenceBetterSignalCheck) {
                        // Besseres Signal
                        List<ScanResult> scans = wifiMgr.getScanResults();

                        ScanResult scan;
                        // Uses the last scan results the system holds; no new scan is started on
                        // this path.
                        for (int i = 0; i < scans.size(); i++) {

                            scan = scans.get(i);

                            // getSSID returns the name wrapped in double quotes, so the scan SSID
                            // is quoted to match: Home becomes "Home".
                            if (("\"" + scan.SSID + "\"").equals(wifiMgr.getConnectionInfo().getSSID())) {
                                // this SSID
                                if (!scan.BSSID.equals(wifiMgr.getConnectionInfo().getBSSID())) {
                                    // Switches only when another access point of the same network
                                    // is stronger by more than 10 dBm: current -70 and candidate
                                    // -55 gives -65 > -70, a switch; candidate -62 gives -72, no
                                    // switch.
                                    if (scan.level - 10 > wifiMgr.getConnectionInfo().getRssi()) {

                                        // besseres Signal gefunden
                                        wifiMgr.disconnect();
                                        // Disconnecting and then enabling the network id, with the
                                        // other configured networks disabled, makes the system
                                        // join this network again.
                                        wifiMgr.enableNetwork(wifiMgr.getConnectionInfo().getNetworkId(), true);
                                        // Counted on its own thread: it may wait 10 s for the new
                                        // BSSID, too long for the main thread.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                setConnectCounter();
                                            }
                                        }).start();

                                        // Only the first stronger access point triggers a
                                        // reconnect on each start.
                                        break;
                                    }
                                }
                            }
                        }
                    }


                }
                // Clears the flag on the connected path whether or not a switch happened, and when
                // the trial is over or a hotspot is active.
                Global.serviceIsRunning = false;
            }
        }
        else {
            Log.d("wifi", "---> UpdateService - läuft bereits!");
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    /**
     * Runs on the delay thread, so its sleeps do not block the main thread; each path ends by
     * clearing Global.serviceIsRunning, either directly or in the polling thread.
     */
    private void controlWifi() {

        // timer holds a time in milliseconds since the epoch before which Wi-Fi is not enabled,
        // and its default of 0 has always passed; a value of now plus 600000 blocks enabling for
        // ten minutes.
        long timerValue = Long.parseLong(sharedPreferences.getString("timer", "0"));

        if ((System.currentTimeMillis() > timerValue)) {
            // setting WIFI in any case
            boolean wifiEnabled = wifiMgr.setWifiEnabled(true);

            // setWifiEnabled returns false when the request is refused, which ends the run.
            if (wifiEnabled) {

                // Up to 10 checks 500 ms apart, about 5 seconds in all; the code goes on even if
                // Wi-Fi is still not enabled.
                int maxWaitTime = 10;
                int waitTimeUnit = 500;
                if (wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    for (int i = 0; i < maxWaitTime; i++) { // but wait maximum some seconds for activation
                        if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            break;
                        }

                        try {
                            Thread.sleep(waitTimeUnit);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // don't connect to wlans to ignore, if not done automatically (des ist am handy nicht der fall)
                final DBHandler dbHandler = new DBHandler(getApplicationContext());
                // Network ids stored as ignored are disabled, so the system does not join them on
                // its own.
                Vector<Integer> allWiFiNetworkIds = dbHandler.getAllDataIgnoreWiFi();

                for (int i = 0; i < allWiFiNetworkIds.size(); i++) {
                    int wifiNetworkIdToIgnore = allWiFiNetworkIds.get(i);
                    wifiMgr.disableNetwork(wifiNetworkIdToIgnore);
                }

                // Requests a scan so that fresh results are available for connecting.
                wifiMgr.startScan();

                AsyncTaskWaitForWiFi waitForWiFiConnection = new AsyncTaskWaitForWiFi(getApplicationContext(), wifiMgr);
                waitForWiFiConnection.execute();

                // Polls every 2 seconds until the task leaves RUNNING; execute sets that status
                // before it returns, so the loop does not end at once, and afterwards the
                // connection is counted and the run ends.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // wait for wifi connected
                        while(waitForWiFiConnection.getStatus() == AsyncTask.Status.RUNNING) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // waiting task has finished
                        setConnectCounter();
                        Global.serviceIsRunning = false;
                    }
                });
                t.start();

            }
            else {
                Global.serviceIsRunning = false;
            }
        }
        else {
            Global.serviceIsRunning = false;
        }
    }

    /**
     * Counts a connection to the current BSSID, either by incrementing its stored counter or by
     * adding a new row with a count of 1.
     */
    private void setConnectCounter() {

        // A null BSSID means there is no access point, so nothing is recorded.
        if (wifiMgr.getConnectionInfo().getBSSID() != null) {

            // These placeholder values name no real access point; one 10-second wait is made, with
            // no retry, and the BSSID is read again below.
            if (wifiMgr.getConnectionInfo().getBSSID().equals("unknown bssid") || wifiMgr.getConnectionInfo().getBSSID().equals("00:00:00:00:00:00")) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                }
            }

            final DBHandler dbHandler = new DBHandler(getApplicationContext());

            // A count of 0 is read as not stored yet.
            int savedCountOfWifi = dbHandler.getCounterSavedWifi(wifiMgr.getConnectionInfo().getBSSID());
            if (savedCountOfWifi != 0) {
                // update counter
                dbHandler.updateCounterSavedWifi(wifiMgr.getConnectionInfo().getBSSID(), savedCountOfWifi+1);
            }
            else {
                // noch nicht gespeichert im SavedWifi-Table
                if (wifiMgr.getConnectionInfo().getSSID().length() > 2) {
                    // strip the surrounding quotes
                    String SSID = wifiMgr.getConnectionInfo().getSSID();
                    // Strips the surrounding quotes, and the length check leaves at least one
                    // character: "Home" with its quotes has length 6 and becomes Home.
                    SSID = SSID.substring(1, SSID.length() - 1);
                    // Only the SSID, the BSSID and a starting count of 1 are filled in; the other
                    // three arguments are empty strings.
                    dbHandler.addDataSavedWifi(SSID, "", "", wifiMgr.getConnectionInfo().getBSSID(), "", 1);
                }
            }
        }

    }

    /**
     * Posts a notification with id 0 that opens Main when tapped and then disappears; a later call
     * replaces it.
     */
    private void showTrialEndMessage() {

        Intent intent = new Intent(getApplicationContext(), Main.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

            notification = new Notification.Builder(getApplicationContext())
                    .setContentIntent(pendingIntent)
                    .setContentTitle("WiFi Locator")
                    .setContentText(getString(R.string.test_expired))
                    .setSmallIcon(R.drawable.notifi)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();

        manager.notify(0, notification);
    }

    /**
     * Calls the hidden isWifiApEnabled method through reflection; any failure, including a missing
     * method, yields false, so the hotspot is treated as off.
     */
    private static boolean checkIfWifiHotspotActive(WifiManager manager) {
        Method method = null;
        try {
            method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);// in the case of visibility change in future APIs
            return (Boolean) method.invoke(manager);
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only logs: the receivers stay registered and the Global flags keep their values.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.d("wifi", "---> UpdateService - onDestroy");

    }

}
