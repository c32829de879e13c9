package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {

    private final DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());

    @Test
    public void connectCountersPerAccessPoint() {
        assertEquals(0, db.getCounterSavedWifi("aa:01"));
        db.addDataSavedWifi("Home", "", "", "aa:01", "", 1);
        db.addDataSavedWifi("Home", "", "", "aa:02", "", 4);
        db.addDataSavedWifi("Cafe", "", "", "bb:01", "", 2);
        db.updateCounterSavedWifi("aa:01", 7);
        assertEquals(7, db.getCounterSavedWifi("aa:01"));
        assertEquals(List.of("aa:01", "7", "aa:02", "4"), db.getBSSIDandCounterOfSavedWifi("Home"));
        db.deleteDataSavedWifiBySSID("Home");
        assertEquals(0, db.getCounterSavedWifi("aa:02"));
        assertEquals(2, db.getCounterSavedWifi("bb:01"));
        assertEquals(5, db.getAllDataSavedWiFi().size());
        db.deleteAllDataSavedWiFi();
        assertEquals(0, db.getAllDataSavedWiFi().size());
    }

    @Test
    public void ignoreListByName() {
        db.addDataIgnoreWifi("Home", 3);
        db.addDataIgnoreWifi("Cafe", 5);
        db.addDataIgnoreWifi("Home", 3);
        assertTrue(db.getDataIgnoreWiFiByWiFiName("Home"));
        assertEquals(List.of(3, 5, 3), db.getAllDataIgnoreWiFi());
        db.deleteDataIgnoreWiFiByWifiName("Home");
        assertFalse(db.getDataIgnoreWiFiByWiFiName("Home"));
        assertEquals(List.of(5), db.getAllDataIgnoreWiFi());
        db.deleteAllDataIgnoreWiFi();
        assertEquals(List.of(), db.getAllDataIgnoreWiFi());
    }
}
