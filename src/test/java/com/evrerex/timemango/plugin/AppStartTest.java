package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityLoadsThePluginsFromConfigXml() throws Exception {
        Host host = new Host();
        assertTrue(host.plugin("TimeMango") instanceof TimeMango);
        assertNotNull(host.plugin("FacebookAuth"));
        assertNotNull(host.plugin("fbGoogleAuth"));
        assertNotNull(host.plugin("AdSystem"));

        Host.Calls set = host.call("TimeMango", "setInfo", "language", "ko_kr");
        assertEquals(PluginResult.Status.OK.ordinal(), set.last().getStatus());
        Host.Calls get = host.call("TimeMango", "getInfo", "language");
        assertEquals("{\"data\":\"ko_kr\"}", get.results.get(0).getMessage());
    }
}
