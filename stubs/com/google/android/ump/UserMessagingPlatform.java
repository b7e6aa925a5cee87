// Stand-in for Google's User Messaging Platform: one consent state per process. The form is shown
// only while consent is not given, and the user gives consent in it.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        if (!consentInformation.consentGiven) {
            Log.d("UserMessagingPlatform", "consent form shown; the user consents");
            consentInformation.consentGiven = true;
        }
        // Called before this returns; UMP calls it once the shown form is dismissed.
        listener.onConsentFormDismissed(null);
    }
}
