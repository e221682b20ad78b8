// Stand-in for the Google Mobile Ads InMobi adapter's InMobiConsent: accepts the consent object; no adapter to pass it to.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    public static void updateGDPRConsent(JSONObject consentObject) {}
}
