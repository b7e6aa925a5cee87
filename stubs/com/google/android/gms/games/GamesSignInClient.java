// Stand-in for Play Games sign-in: signed in exactly when the device has a player (PlayGames.setPlayer).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    /** There is no sign-in screen: the answer is the device's state. */
    public Task<AuthenticationResult> signIn() {
        // No sign-in UI here; the real signIn can prompt the user.
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return PlayGames.done(new AuthenticationResult(PlayGames.player() != null));
    }
}
