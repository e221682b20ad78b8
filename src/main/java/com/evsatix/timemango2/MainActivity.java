package com.evsatix.timemango2;

import android.os.Bundle;
import org.apache.cordova.CordovaActivity;

/**
 * The app's launcher: hosts the Cordova web view and the plugins that config.xml registers.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
