/*
 * Acts as a short-lived host that starts one sign-in or share flow, chosen by the integer extra
 * "type", and routes the result back to the matching handler. Type 0 is Facebook login, 1 is
 * Google sign-in, 3 is Google sign-in with the "id" extra passed on as the ID-token argument, and
 * 2 is a Facebook photo share of the "path" extra. The type is kept in a field because
 * onActivityResult must choose the same handler that onCreate started.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.ShareUtil;

public class LoginActivity extends Activity {

    private int type = 0;

    public static void jump(Activity context,int type) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    public static void jumpGoogle(Activity context,String id){
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    public static void jumpShare(Activity context,String path){
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // A missing extra yields 0, so a plain launch falls back to Facebook login. Any other
        // unlisted value starts nothing.
        type = getIntent().getIntExtra("type", 0);
        LogUtils.d("type:"+type);
        if (type == 0) {
            LoginUtils.loginToFacebook(this);
        } else if (type == 1) {
            LoginUtils.loginToGoogle(this);
        }else if(type == 3){
            LoginUtils.loginToGoogle(this,getIntent().getStringExtra("id"));
        }else if (type == 2) {
            ShareUtil.shareFbPhoto(this, getIntent().getStringExtra("path"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (type == 0) {
            LoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        } else if (type == 1) {
            LoginUtils.getGoogleSignInCallback(this, requestCode, resultCode, data);
        }else if(type == 2) {
            ShareUtil.onActivityResult(requestCode, resultCode, data);
        }else if (type == 3){
            LoginUtils.getGoogleSignInCallback(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
