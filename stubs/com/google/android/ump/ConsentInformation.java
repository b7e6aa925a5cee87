// Stand-in for UMP's consent information (see UserMessagingPlatform); the info update always succeeds.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    volatile boolean consentGiven;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return consentGiven;
    }

    /** Forgets the consent, so the next form is shown again. */
    public void reset() {
        consentGiven = false;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
