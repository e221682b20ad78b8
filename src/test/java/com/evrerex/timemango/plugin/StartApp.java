package com.evrerex.timemango.plugin;

import appserver.AppServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: starts the app server's stand-in and MainActivity, points server_address at
 * the server, calls one plugin action the way the page does and prints what it answers.
 * mvn -q test -Dtest=StartApp -Dservice=TimeMango -Daction=getNation -Dargs='[]'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(0);
        Host host = new Host();
        host.call("TimeMango", "setInfo", "server_address", server.base());
        String service = System.getProperty("service", "TimeMango");
        String action = System.getProperty("action", "getNation");
        JSONArray args = new JSONArray(System.getProperty("args", "[]"));
        Object[] a = new Object[args.length()];
        for (int i = 0; i < a.length; i++)
            a[i] = args.get(i);
        System.out.println("MainActivity started; plugins from config.xml: TimeMango=" + host.plugin("TimeMango").getClass().getName());
        Host.Calls calls = host.call(service, action, a);
        calls.await(1, Long.getLong("wait", 5000));
        for (PluginResult r : calls.results)
            System.out.println(service + "." + action + " -> " + PluginResult.StatusMessages[r.getStatus()] + " " + r.getMessage());
        if (calls.results.isEmpty())
            System.out.println(service + "." + action + " -> no answer (handled=" + calls.handled + ")");
        if (host.lastJs() != null)
            System.out.println("page JS: " + host.lastJs());
        server.stop();
    }
}
