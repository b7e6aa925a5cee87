// Stand-in for Google Sign-In: a test or the example plays the account picker, answering the sign-in Intent
// with pickerAnswer(...) as its data (no data or no account: cancelled).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignIn {
    /** Options of the last getSignInIntent(), the picker the answer belongs to. */
    static volatile GoogleSignInOptions pickerOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
    static volatile GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Hook: the picker's answer for the chosen account; photoUrl may be null. */
    public static Intent pickerAnswer(String id, String name, String email, String photoUrl) {
        return new Intent().putExtra("account.id", id).putExtra("account.name", name)
                .putExtra("account.email", email).putExtra("account.photoUrl", photoUrl);
    }

    /**
     * A complete task: the answer's account, or ApiException 12501 when there is none. Email only with
     * requestEmail; the id token (an unsigned "idtoken.<server client id>.<account id>") only with requestIdToken.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String id = data == null ? null : data.getStringExtra("account.id");
        if (id == null) {
            source.setException(new ApiException(12501));
            return source.getTask();
        }
        // Options come from the last getSignInIntent, not from the Intent, so the last client
        // asked decides them.
        GoogleSignInOptions options = pickerOptions;
        String photo = data.getStringExtra("account.photoUrl");
        account = new GoogleSignInAccount(id, data.getStringExtra("account.name"),
                options.email ? data.getStringExtra("account.email") : null, photo == null ? null : Uri.parse(photo),
                options.serverClientId == null ? null : "idtoken." + options.serverClientId + "." + id);
        source.setResult(account);
        return source.getTask();
    }
}
