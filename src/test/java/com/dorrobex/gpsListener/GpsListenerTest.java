/*
 * Drives the GpsListener module through Example.play scripts and compares the page callbacks it
 * prints while listeners are added and removed and the GPS provider is switched on, switched off
 * or removed.
 */
package com.dorrobex.gpsListener;

import static com.g316522678.jnh.Example.play;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsListenerTest {
    /**
     * Expected callback lines for a present provider that is on or off; the provider starts on, so
     * the first add yields ON.
     */
    private static final String ON = "callback ret={\"status\":true,\"isGpsOn\":true} err=null";
    private static final String OFF = "callback ret={\"status\":true,\"isGpsOn\":false} err=null";

    @Test
    public void reportsAtOnceThenEachChangeUntilRemoved() throws Exception {
        // Each add reports ON at once, the switch off gives a single OFF, and switching back on
        // after removal prints nothing more.
        assertEquals(List.of(ON, ON, OFF),
                play("GpsListener.addGpsListener {\"addGpsChange\":true}",
                        "GpsListener.addGpsListener {\"addGpsChange\":true}", "gps off",
                        "GpsListener.removeGpsListener {}", "gps on"));
    }

    @Test
    public void reportsNoChangeWithoutAddGpsChange() throws Exception {
        assertEquals(List.of(ON), play("GpsListener.addGpsListener {}", "gps off", "gps on"));
    }

    @Test
    public void deviceWithoutGpsReportsFalse() throws Exception {
        // With the provider removed, status is false, and switching off adds no further line.
        assertEquals(List.of("callback ret={\"status\":false,\"isGpsOn\":false} err=null"),
                play("gps none", "GpsListener.addGpsListener {\"addGpsChange\":true}", "gps off"));
    }

    @Test
    public void openGpsSettingOpensLocationSettings() throws Exception {
        assertEquals(List.of("started android.settings.LOCATION_SOURCE_SETTINGS {}"),
                play("GpsListener.openGpsSetting {}"));
    }
}
