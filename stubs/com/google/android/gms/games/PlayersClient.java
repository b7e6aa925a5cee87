// Stand-in for Play Games' PlayersClient: the device's player, or ApiException 4 without one.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.player();
        return player == null ? PlayGames.signInRequired() : PlayGames.done(player);
    }
}
