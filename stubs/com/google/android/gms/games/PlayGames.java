// Stand-in for Play Games Services v2: players, leaderboards and saved games kept in memory for this device.
// Signed in only while a test or the example has set the device's player (setPlayer); else calls fail with 4.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class PlayGames {
    private static volatile Player player;

    /** Hook: the device's signed-in player. */
    public static void setPlayer(String playerId, String displayName) {
        player = new Player(playerId, displayName);
    }

    /** Hook: no player signed in on the device. */
    public static void clearPlayer() {
        player = null;
    }

    /** Hook: forgets the player, every leaderboard score and every saved game. */
    public static void reset() {
        player = null;
        LeaderboardsClient.clear();
        SnapshotsClient.clear();
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }

    static Player player() {
        return player;
    }

    /**
     * Already complete when returned, so listeners added later run at once; Play Games completes
     * its tasks after the call returns.
     */
    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }

    /** ApiException 4 (SIGN_IN_REQUIRED). */
    static <T> Task<T> signInRequired() {
        return failed(new ApiException(4));
    }
}
