// Stand-in for Play Games leaderboards: every submitted score kept in memory; the rank counts each player's
// best score in the span (daily/weekly from local midnight / start of week; higher is better, ties share).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LeaderboardsClient {
    /** Submissions: leaderboard id, player id, score, time. */
    private static final List<Object[]> submissions = new CopyOnWriteArrayList<>();

    LeaderboardsClient() {
    }

    static void clear() {
        submissions.clear();
    }

    /** Dropped without a signed-in player. */
    public void submitScore(String leaderboardId, long score) {
        Player player = PlayGames.player();
        if (player != null) {
            submissions.add(new Object[]{leaderboardId, player.getPlayerId(), score, System.currentTimeMillis()});
        }
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        Player player = PlayGames.player();
        if (player == null) {
            return PlayGames.signInRequired();
        }
        Calendar since = Calendar.getInstance();
        since.set(since.get(Calendar.YEAR), since.get(Calendar.MONTH), since.get(Calendar.DATE), 0, 0, 0);
        since.set(Calendar.MILLISECOND, 0);
        if (span == LeaderboardVariant.TIME_SPAN_WEEKLY) {
            since.set(Calendar.DAY_OF_WEEK, since.getFirstDayOfWeek());
        }
        long start = span == LeaderboardVariant.TIME_SPAN_ALL_TIME ? 0 : since.getTimeInMillis();
        // The collection is ignored, so every player's scores count as if public.
        Map<Object, Long> best = new HashMap<>();
        for (Object[] s : submissions) {
            if (s[0].equals(leaderboardId) && (long) s[3] >= start) {
                best.merge(s[1], (Long) s[2], Math::max);
            }
        }
        Long mine = best.get(player.getPlayerId());
        if (mine == null) {
            return PlayGames.done(new AnnotatedData<>(null));
        }
        // Always higher-is-better; a real leaderboard may be set to rank lower scores first.
        long rank = 1 + best.values().stream().filter(other -> other > mine).count();
        return PlayGames.done(new AnnotatedData<>(new LeaderboardScore(rank, mine, player.getDisplayName())));
    }

    /** Stands for the Play Games screen of all leaderboards. */
    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGames.player() == null ? PlayGames.signInRequired()
                : PlayGames.done(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    /** Stands for the Play Games screen of one leaderboard. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId, int span, int collection) {
        return PlayGames.player() == null ? PlayGames.signInRequired()
                : PlayGames.done(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboardId", leaderboardId).putExtra("timeSpan", span));
    }
}
