// Stand-in for a Play Games player: the id and name a test or the example set for the device (no icon).
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Always null here; Play Games gives the player's icon Uri when the player has one.
     */
    public Uri getIconImageUri() {
        return null;
    }

    public CurrentPlayerInfo getCurrentPlayerInfo() {
        return new CurrentPlayerInfo(playerId);
    }
}
