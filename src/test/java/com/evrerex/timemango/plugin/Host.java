package com.evrerex.timemango.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.evsatix.timemango2.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the app's MainActivity under Robolectric and calls a plugin that Cordova
 * loaded from config.xml the way the page does, recording what comes back on the callback.
 */
public class Host {
    public final MainActivity activity;
    public final CordovaWebView webView;

    public Host() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        webView = (CordovaWebView) f.get(activity);
    }

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    /** Calls action on the plugin with the given arguments and runs the main looper once. */
    public Calls call(String service, String action, Object... args) throws Exception {
        Calls calls = new Calls(webView);
        JSONArray a = new JSONArray();
        for (Object o : args)
            a.put(o);
        calls.handled = plugin(service).execute(action, a, calls);
        idle();
        return calls;
    }

    /** Calls action from a bridge thread, as Cordova's exec does, then runs the main looper. */
    public Calls callFromBridge(String service, String action, Object... args) throws Exception {
        Calls calls = new Calls(webView);
        JSONArray a = new JSONArray();
        for (Object o : args)
            a.put(o);
        Thread t = new Thread(() -> {
            try {
                calls.handled = plugin(service).execute(action, a, calls);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        idle();
        return calls;
    }

    /** The last script the code ran on the page. */
    public String lastJs() {
        return shadowOf((WebView) webView.getView()).getLastEvaluatedJavascript();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds or the timeout passes; background threads go on meanwhile. */
    public static boolean await(java.util.function.BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }

    /** A callback that records every result sent to it. */
    public static class Calls extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        public boolean handled;

        Calls(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (results) {
                results.add(pluginResult);
            }
        }

        /** Waits for the n-th result and returns it, or null when none came. */
        public PluginResult await(int n, long timeoutMs) throws InterruptedException {
            Host.await(() -> size() >= n, timeoutMs);
            return size() >= n ? results.get(n - 1) : null;
        }

        public int size() {
            synchronized (results) {
                return results.size();
            }
        }

        /** The status of the one answer sent. */
        public int status() {
            assertEquals(1, size());
            return results.get(0).getStatus();
        }

        /** The answer after the NO_RESULT that keeps the callback open. */
        public PluginResult answer() {
            assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.get(0).getStatus());
            assertTrue(results.get(0).getKeepCallback());
            assertEquals(2, size());
            return results.get(1);
        }

        public PluginResult last() {
            synchronized (results) {
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }
    }
}
