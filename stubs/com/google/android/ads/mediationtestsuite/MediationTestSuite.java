// Stand-in for Google's Mediation Test Suite: launch opens nothing; it only logs.
package com.google.android.ads.mediationtestsuite;

import android.content.Context;
import android.util.Log;

public class MediationTestSuite {
    public static void launch(Context context) {
        Log.d("MediationTestSuite", "launch() (stand-in: no test suite screen)");
    }
}
