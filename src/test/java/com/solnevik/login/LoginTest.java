/*
 * Drives the login utilities and their host activities: Facebook and Google sign-in, logouts,
 * Facebook sharing and uploads, and the friend finder. A sign-in test has LoginActivity or
 * FacebookLoginActivity jump from the base activity, builds the activity that was started, and
 * feeds the provider's reply back as an activity result. Outcomes are read from the Unity message
 * for that provider and from the results list the login callback fills. The callback is set on
 * LoginUtils before each test and cleared after.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.solnevik.SdkHost;
import com.solnevik.callbcak.LoginCallBack;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.core.utils.ShareUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends SdkHost {
    /**
     * Filled by the callback with success or failed plus the login type, in call order.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        LoginUtils.setLoginCallBack(new LoginCallBack() {
            public void success(String json, String type) {
                results.add("success " + type);
            }

            public void failed(String json, String type) {
                results.add("failed " + type);
            }
        });
    }

    @After
    public void stopListening() {
        // The callback is held on LoginUtils and outlives this test instance, so clearing it keeps
        // later tests from writing into this list.
        LoginUtils.setLoginCallBack(null);
    }

    private <T extends Activity> T host(Class<T> type) {
        // Builds and runs the activity from the next intent the base activity started, so the
        // jump's extras reach it.
        return Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static void answer(Activity host, int resultCode, Intent data) {
        // Pairs the result with the next intent the host started, then runs the main looper so
        // posted work and finishing complete.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), resultCode, data);
        idle();
    }

    private static JSONObject last(String method) throws Exception {
        List<String> found = messages(method);
        return new JSONObject(found.get(found.size() - 1));
    }

    private File file(String name, int bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Writes a file of the given size into the cache directory, so paths point at a real file.
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    @Test
    public void facebookLoginType0SendsProfileToUnityAndCallback() throws Exception {
        LoginActivity.jump(activity, 0);
        LoginActivity login = host(LoginActivity.class);
        // The reply carries id, name, email and picture, which come back under UserID, UserName,
        // UserEmail and PictureURL.
        answer(login, RESULT_OK, LoginManager.loginAnswer("fb-1", "Ann", "ann@x.io", "https://p/ann.png", "facebook"));

        JSONObject json = last("loginUseFacebookDidComplete");
        assertEquals(200, json.getInt("Code"));
        assertEquals("fb-1", json.getString("UserID"));
        assertEquals("Ann", json.getString("UserName"));
        assertEquals("ann@x.io", json.getString("UserEmail"));
        assertEquals("https://p/ann.png", json.getString("PictureURL"));
        assertEquals("fb-1", LoginUtils.facebookId);
        assertEquals(Arrays.asList("success 0"), results);
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLoginCancelErrorOrNoTokenSendsCodeMinus1AndFinishes() throws Exception {
        // Three failing replies: a cancel with no data, an error, and OK with an empty intent that
        // has no login result; each sends Code -1, records failed 0 and finishes the activity.
        Intent[] answers = {null, CallbackManager.errorAnswer("boom"), new Intent()};
        int[] codes = {RESULT_CANCELED, RESULT_OK, RESULT_OK};
        for (int i = 0; i < answers.length; i++) {
            FacebookLoginActivity.jump(activity);
            FacebookLoginActivity login = host(FacebookLoginActivity.class);
            answer(login, codes[i], answers[i]);

            assertEquals(i + 1, messages("loginUseFacebookDidComplete").size());
            assertEquals(-1, last("loginUseFacebookDidComplete").getInt("Code"));
            assertTrue("answer " + i, login.isFinishing());
        }
        // The empty-intent case names the missing login result, and the error case carries the
        // error text.
        assertTrue(last("loginUseFacebookDidComplete").getString("Msg").contains("loginResult is null"));
        assertTrue(messages("loginUseFacebookDidComplete").get(1).contains("boom"));
        assertEquals(Arrays.asList("failed 0", "failed 0", "failed 0"), results);
    }

    @Test
    public void googleLoginType1SendsAccountWithoutIdToken() throws Exception {
        // Type 1 signs in to Google without asking for an ID token, so Token is empty.
        LoginActivity.jump(activity, 1);
        LoginActivity login = host(LoginActivity.class);
        answer(login, RESULT_OK, GoogleSignIn.pickerAnswer("g-7", "Bo", "bo@x.io", "https://p/bo.png"));

        JSONObject json = last("loginUseGoogleDidComplete");
        assertEquals(200, json.getInt("Code"));
        assertEquals("g-7", json.getString("UserID"));
        assertEquals("Bo", json.getString("UserName"));
        assertEquals("bo@x.io", json.getString("UserEmail"));
        assertEquals("https://p/bo.png", json.getString("PictureURL"));
        assertEquals("", json.getString("Token"));
        assertEquals("g-7", LoginUtils.googleId);
        assertEquals(Arrays.asList("success 1"), results);
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLoginType3AsksForIdToken() throws Exception {
        // jumpGoogle with a server client id asks for an ID token; the token returned is built
        // from both srv-1 and the account id.
        LoginActivity.jumpGoogle(activity, "srv-1");
        LoginActivity login = host(LoginActivity.class);
        answer(login, RESULT_OK, GoogleSignIn.pickerAnswer("g-7", "Bo", "bo@x.io", null));

        assertEquals("idtoken.srv-1.g-7", last("loginUseGoogleDidComplete").getString("Token"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLoginCancelledSendsCodeMinus1AndFinishes() throws Exception {
        LoginActivity.jump(activity, 1);
        LoginActivity login = host(LoginActivity.class);
        // A cancel fails type 1 with Code -1 and still finishes.
        answer(login, RESULT_CANCELED, null);

        assertEquals(-1, last("loginUseGoogleDidComplete").getInt("Code"));
        assertEquals(Arrays.asList("failed 1"), results);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginSuccessType2GoesToLoginGameAndPreferences() throws Exception {
        // Type 2 sends the id as UserID to the loginGame message with a null Msg, sets
        // googleGameId and stores the id under the same key GoogleGameManager uses.
        LoginUtils.getLoginSuccess(new JSONObject().put("id", "p-9").put("name", "Cy"), 2);

        JSONObject json = last("loginGame");
        assertEquals("p-9", json.getString("UserID"));
        assertEquals(200, json.getInt("Code"));
        assertTrue(json.isNull("Msg"));
        assertEquals("p-9", LoginUtils.googleGameId);
        assertEquals("p-9", SPUtils.getInstance().getString("GoogleGameManager"));
        assertEquals(Arrays.asList("success 2"), results);
    }

    @Test
    public void logoutsRevokeFacebookAndSignOutGoogle() throws Exception {
        // With a live token, the logout revokes it; once the looper runs, the answer is Code 200
        // and the current token is cleared.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-1", "facebook", new JSONObject()));
        LoginUtils.loginOutToFacebook();
        idle();
        assertEquals(200, last("facebookLoginDeleteResult").getInt("Code"));
        assertNull(AccessToken.getCurrentAccessToken());

        // Signs a Google account in first so the sign-out answers onComplete.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.pickerAnswer("g-7", "Bo", null, null));
        LoginUtils.loginOutToGoogle(activity);
        assertEquals(Arrays.asList("onComplete"), messages("signOut"));
    }

    @Test
    public void facebookLogoutWithoutLiveTokenStartsLoginAndRefusedRevokeSendsItsCode() throws Exception {
        // With no current token, the logout answers Code -1 and starts FacebookLoginActivity
        // instead.
        LoginUtils.loginOutToFacebook();
        assertEquals(-1, last("facebookLoginDeleteResult").getInt("Code"));
        assertEquals(FacebookLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AccessToken token = new AccessToken("fb-1", "facebook", new JSONObject());
        AccessToken.setCurrentAccessToken(token);
        LoginUtils.loginOutToFacebook();
        idle();
        // The first revoke succeeded and cleared the token; revoking the same token again is
        // refused, and the refusal's code 190 is passed on as Code.
        AccessToken.setCurrentAccessToken(token);
        LoginUtils.loginOutToFacebook();
        idle();
        assertEquals(190, last("facebookLoginDeleteResult").getInt("Code"));
    }

    @Test
    public void photoShareType2SharesTheFileAndFinishes() throws Exception {
        File photo = file("shot.png", 10);
        // The share screen receives the file's URI in the photos extra.
        LoginActivity.jumpShare(activity, photo.getPath());
        LoginActivity share = host(LoginActivity.class);
        Intent screen = shadowOf(share).peekNextStartedActivity();
        assertEquals(Arrays.asList(Uri.fromFile(photo)), screen.getParcelableArrayListExtra(ShareDialog.EXTRA_PHOTOS));
        // An OK result answers 0 and finishes the activity.
        answer(share, RESULT_OK, null);

        assertEquals(Arrays.asList("0"), messages("facebookShareResult"));
        assertTrue(share.isFinishing());

        // For a file that does not exist, no share screen opens; the answer names the path and the
        // activity still finishes.
        LoginActivity.jumpShare(activity, new File(activity.getCacheDir(), "none.png").getPath());
        LoginActivity missing = host(LoginActivity.class);
        assertNull(shadowOf(missing).peekNextStartedActivity());
        assertTrue(messages("facebookShareResult").get(1).contains("none.png"));
        assertTrue(missing.isFinishing());
    }

    @Test
    public void mediaUploadsReportDoneAndVideoProgressRoundsTo100ThenHides() throws Exception {
        LoginUtils.uploadPhoto(activity, file("shot.png", 10).getPath());
        idle();
        // The photo upload answers 0 once the looper runs.
        assertEquals(Arrays.asList("0"), messages("facebookUploadPhotoResult"));

        LoginUtils.uploadVideo(activity, file("clip.mp4", 1536).getPath());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The progress bar is the last child added to the content view.
        ProgressBar bar = (ProgressBar) content.getChildAt(content.getChildCount() - 1);
        // Runs main-looper tasks one at a time, at most 20, until the progress first moves; that
        // first step for the 1536-byte file shows 67 with the bar visible, and draining the rest
        // ends at 100 with the bar hidden.
        for (int i = 0; i < 20 && bar.getProgress() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(67, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle();
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(Arrays.asList("0"), messages("facebookUploadVideoResult"));
    }

    @Test
    public void uploadOfMissingFileReportsTheErrorAndHidesTheBar() {
        String missing = new File(activity.getCacheDir(), "none.png").getPath();
        LoginUtils.uploadPhoto(activity, missing);
        // Both uploads of a missing file answer with text naming the file, and the bar ends
        // hidden.
        LoginUtils.uploadVideo(activity, missing);
        idle();

        assertTrue(messages("facebookUploadPhotoResult").get(0).contains("none.png"));
        assertTrue(messages("facebookUploadVideoResult").get(0).contains("none.png"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(View.GONE, content.getChildAt(content.getChildCount() - 1).getVisibility());
    }

    @Test
    public void friendFinderOpensForGamingTokenAndReportsDone() {
        // With a gaming token the friend finder opens with its own action.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-1", "gaming", new JSONObject()));
        LoginUtils.openFriendFinderDeepLink(activity);
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendFinderDialog.ACTION_FRIEND_FINDER, screen.getAction());

        // Its result comes back through ShareUtil.onActivityResult with the dialog's request code
        // and answers 0.
        ShareUtil.onActivityResult(FriendFinderDialog.REQUEST_CODE, RESULT_OK, null);
        assertEquals(Arrays.asList("0"), messages("facebookFriendFinderResult"));
    }

    @Test
    public void friendFinderStaysClosedWithoutGamingToken() {
        // First with no token, then with a facebook token; neither call opens anything.
        LoginUtils.openFriendFinderDeepLink(activity);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-1", "facebook", new JSONObject()));
        LoginUtils.openFriendFinderDeepLink(activity);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
