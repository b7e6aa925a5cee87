// Stand-in for a Play Games leaderboard score: a player's best score and rank in one time span.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final long rank;
    private final long rawScore;
    private final String holderName;

    public LeaderboardScore(long rank, long rawScore, String holderName) {
        this.rank = rank;
        this.rawScore = rawScore;
        this.holderName = holderName;
    }

    public long getRank() {
        return rank;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public long getRawScore() {
        return rawScore;
    }

    /**
     * Only the raw number here; Play Games formats it as the leaderboard is set up.
     */
    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    /** Players have no icon here. */
    public String getScoreHolderIconImageUrl() {
        return null;
    }
}
