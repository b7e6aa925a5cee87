/*
 * Hosts a Facebook login with no screen of its own. onCreate starts LoginUtils.loginToFacebook
 * with this activity, and onActivityResult hands each result to the shared callback manager, so
 * the registered login callback runs and then finishes the activity.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class FacebookLoginActivity extends Activity {
    /**
     * No extras are passed; the login starts as soon as the activity is created.
     */
    public static void jump(Activity context) {
        Intent intent = new Intent(context, FacebookLoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        LoginUtils.loginToFacebook(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
