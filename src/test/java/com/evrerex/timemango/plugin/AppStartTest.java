/*
 * Starts MainActivity through Host and checks that Cordova built the plugins listed in config.xml
 * and that a configuration change reaches the page as a script call.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityLoadsThePluginsFromConfigXml() throws Exception {
        Host host = new Host();
        // TimeMango must be this package's class; the other three plugins only need to exist.
        assertTrue(host.plugin("TimeMango") instanceof TimeMango);
        assertNotNull(host.plugin("FacebookAuth"));
        assertNotNull(host.plugin("fbGoogleAuth"));
        assertNotNull(host.plugin("AdSystem"));
    }

    @Test
    public void configurationChangeReachesThePage() throws Exception {
        Host host = new Host();
        host.plugin("TimeMango");   // Cordova creates a plugin when the page first uses it
        host.activity.onConfigurationChanged(new Configuration(host.activity.getResources().getConfiguration()));
        Host.idle();
        assertEquals("onConfigurationChanged();", host.lastJs());
    }
}
