// Stand-in for Play Games' CurrentPlayerInfo (callers only print it).
package com.google.android.gms.games;

public class CurrentPlayerInfo {
    private final String playerId;

    CurrentPlayerInfo(String playerId) {
        this.playerId = playerId;
    }

    @Override
    public String toString() {
        return "CurrentPlayerInfo{playerId=" + playerId + "}";
    }
}
