// Stand-in for the Google Mobile Ads Vungle adapter's VungleConsent: accepts the consent status; no adapter to pass it to.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    public static void updateConsentStatus(Vungle.Consent consentStatus, String consentMessageVersion) {}
}
