// Stand-in for UMP's consent form (shown by UserMessagingPlatform.loadAndShowConsentFormIfRequired).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
