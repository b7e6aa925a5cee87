// Stand-in for Tapjoy's privacy policy: keeps the values it is given (null until set).
package com.tapjoy;

public class TJPrivacyPolicy {
    public volatile Boolean subjectToGDPR;
    public volatile String userConsent;
    public volatile String usPrivacy;

    TJPrivacyPolicy() {
    }

    public void setSubjectToGDPR(boolean value) {
        subjectToGDPR = value;
    }

    public void setUserConsent(String value) {
        userConsent = value;
    }

    public void setUSPrivacy(String value) {
        usPrivacy = value;
    }
}
