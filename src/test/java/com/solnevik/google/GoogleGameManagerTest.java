/*
 * Drives GoogleGameManager through sign-in, cloud saves and leaderboards, reading each outcome
 * from the Unity messages recorded for a method name and from the intents the activity was asked
 * to start. Before every test, player p1 named Ann is set and the manager is fetched again; tests
 * needing no player clear it themselves. Save conflicts are queued per snapshot name with
 * conflictOnNextOpen before a load opens that name, and SnapshotCoordinator can hold a name open
 * so a save must wait. Picker replies are fed back through onActivityResult with the same request
 * code the picker was started with.
 */
package com.solnevik.google;

import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.solnevik.SdkHost;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.utils.SPUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleGameManagerTest extends SdkHost {
    /**
     * The instance getInstance returns; whatever it remembers between calls, such as the last
     * saved bytes the picker's new-save path reuses, lives on it.
     */
    private GoogleGameManager games;

    @Before
    public void signIn() {
        PlayGames.setPlayer("p1", "Ann");
        games = GoogleGameManager.getInstance();
    }

    /**
     * Parses the newest answer for a method; earlier answers in the same test stay in the list, so
     * a test calling a method twice reads the latest. With no answer at all, get(-1) fails with an
     * index error.
     */
    private static JSONObject last(String method) throws Exception {
        List<String> found = messages(method);
        return new JSONObject(found.get(found.size() - 1));
    }

    /**
     * Removes and returns the next started-for-result intent, so successive calls in one test read
     * the screens in launch order.
     */
    private IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void loginGameSendsPlayerToUnityAndStoresId() throws Exception {
        games.loginGame(activity);
        JSONObject login = last("loginGame");
        assertEquals(200, login.getInt("Code"));
        assertEquals("p1", login.getString("UserID"));
        assertEquals("Ann", login.getString("UserName"));
        // Besides the Unity answer, the player id is stored in preferences under the key
        // GoogleGameManager.
        assertEquals("p1", SPUtils.getInstance().getString("GoogleGameManager"));
    }

    @Test
    public void loginGameWithoutPlayerAnswersError() throws Exception {
        PlayGames.clearPlayer();
        // With no player the answer has Code -1 and nothing is stored, so the key reads back as an
        // empty string.
        games.loginGame(activity);
        assertEquals(-1, last("loginGame").getInt("Code"));
        assertEquals("", SPUtils.getInstance().getString("GoogleGameManager"));
    }

    @Test
    public void saveGameThenLoadGameReturnsSavedValue() throws Exception {
        games.saveGame(activity, "slot", "{\"lv\":3}");
        assertEquals(200, last("saveGame").getInt("Code"));
        games.loadGame(activity, "slot");
        JSONObject load = last("loadGame");
        assertEquals(200, load.getInt("Code"));
        assertEquals("{\"lv\":3}", load.getString("Data"));
    }

    @Test
    public void openConflictKeepsNewerVersionAndFifthRoundTakesConflictingOne() throws Exception {
        games.saveGame(activity, "slot", "mine");
        // The conflicting copy carries time 1, far older than the save just made, so the load
        // answers mine.
        SnapshotsClient.conflictOnNextOpen("slot", "older".getBytes(), 1);
        games.loadGame(activity, "slot");
        assertEquals("mine", last("loadGame").getString("Data"));

        // Stamped a minute ahead of now, this conflicting copy wins and becomes what later loads
        // read.
        SnapshotsClient.conflictOnNextOpen("slot", "newer".getBytes(), System.currentTimeMillis() + 60_000);
        games.loadGame(activity, "slot");
        assertEquals("newer", last("loadGame").getString("Data"));

        // Five conflicts are queued for one open; the load answers old5, the last queued and the
        // oldest, instead of newer, and the next load with nothing queued answers newer again, so
        // old5 was not kept.
        for (int i = 1; i <= 5; i++) {
            SnapshotsClient.conflictOnNextOpen("slot", ("old" + i).getBytes(), i);
        }
        games.loadGame(activity, "slot");
        assertEquals("old5", last("loadGame").getString("Data"));
        games.loadGame(activity, "slot");
        assertEquals("newer", last("loadGame").getString("Data"));
    }

    @Test
    public void snapshotsPickerLoadsChosenSave() throws Exception {
        games.saveGame(activity, "slot", "a");
        // The picker starts for result with request code 9002 and lists the saved snapshots'
        // metadata under the snapshots extra.
        games.showSnapshots("Saves", true, true);
        IntentForResult picker = started();
        assertEquals(9002, picker.requestCode);
        ArrayList<SnapshotMetadata> saves = picker.intent.getParcelableArrayListExtra("snapshots");
        assertEquals("slot", saves.get(0).getUniqueName());

        // -1 is Activity.RESULT_OK; answering with a chosen metadata loads that save and reports
        // it as loadGame.
        games.onActivityResult(9002, -1, SnapshotsClient.pickerAnswer(saves.get(0)));
        JSONObject load = last("loadGame");
        assertEquals(200, load.getInt("Code"));
        assertEquals("a", load.getString("Data"));
    }

    @Test
    public void snapshotsPickerNewButtonSavesLastBytesUnderFreshName() throws Exception {
        games.saveGame(activity, "slot", "a");
        games.showSnapshots("Saves", true, true);
        started();
        // Answering with no metadata takes the new-save path: the last saved bytes, a, are written
        // under a fresh name, giving a second saveGame answer.
        games.onActivityResult(9002, -1, SnapshotsClient.pickerAnswer(null));
        assertEquals(2, messages("saveGame").size());
        assertEquals(200, last("saveGame").getInt("Code"));

        games.showSnapshots("Saves", true, true);
        String fresh = null;
        // The fresh save is the only name besides slot; it must start with snapshotTemp- and hold
        // the same bytes.
        for (Object m : started().intent.getParcelableArrayListExtra("snapshots")) {
            String name = ((SnapshotMetadata) m).getUniqueName();
            if (!name.equals("slot")) {
                fresh = name;
            }
        }
        assertTrue(fresh, fresh.startsWith("snapshotTemp-"));
        games.loadGame(activity, fresh);
        assertEquals("a", last("loadGame").getString("Data"));
    }

    @Test
    public void snapshotsPickerNewButtonBeforeAnySaveMakesAnEmptySave() throws Exception {
        // Nothing was saved before, yet the new-save path still reports a successful saveGame.
        games.loginGame(activity);
        games.showSnapshots("Saves", true, true);
        started();
        games.onActivityResult(9002, -1, SnapshotsClient.pickerAnswer(null));
        assertEquals(200, last("saveGame").getInt("Code"));
    }

    @Test
    public void saveWaitsUntilNameIsClosed() throws Exception {
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
        // Opening held through the coordinator keeps that name busy, so the save below queues
        // instead of answering.
        Snapshot held = coordinator.open(client, "held", true).getResult().getData();
        games.saveGame(activity, "held", "b");
        assertTrue(messages("saveGame").isEmpty());

        // Closing the held snapshot releases the name; the queued save then runs, answers 200, and
        // a load reads b.
        coordinator.discardAndClose(client, held);
        assertEquals(200, last("saveGame").getInt("Code"));
        games.loadGame(activity, "held");
        assertEquals("b", last("loadGame").getString("Data"));
    }

    @Test
    public void leaderboardsSubmitLoadAndShow() throws Exception {
        // Login comes first so the score belongs to p1; the load then reports the player's own
        // entry, rank 1, score 50, name Ann.
        games.loginGame(activity);
        games.submitLeaderBoardScore("lb1", 50);
        games.loadLeaderBoard("lb1", 2);
        JSONObject score = last("PlayerLeaderboardScore");
        assertEquals(1, score.getLong("Rank"));
        assertEquals(50, score.getLong("RawScore"));
        assertEquals("Ann", score.getString("DisplayName"));

        // Without arguments the intent has the all-leaderboards action; with an id it carries
        // leaderboardId and timeSpan extras.
        games.showLeaderBoard();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", started().intent.getAction());
        games.showLeaderBoard("lb1", 1);
        Intent one = started().intent;
        assertEquals("lb1", one.getStringExtra("leaderboardId"));
        assertEquals(1, one.getIntExtra("timeSpan", -1));
    }

    @Test
    public void leaderboardRules() throws Exception {
        // One-slot array so the anonymous callback can hand back its failure text.
        String[] failed = new String[1];
        NetCallBack callBack = new NetCallBack() {
            public void success(String s) {
            }

            public void failed(String s) {
                failed[0] = s;
            }
        };
        // Before loginGame the load fails with the text null and sends no Unity message.
        games.loadLeaderBoard("lb1", 2, callBack);
        assertEquals("null", failed[0]);
        assertTrue(messages("PlayerLeaderboardScore").isEmpty());

        games.loginGame(activity);
        // After login, an unknown leaderboard id sends one empty message and fails with an empty
        // text.
        games.loadLeaderBoard("none", 2, callBack);
        assertEquals(List.of(""), messages("PlayerLeaderboardScore"));
        assertEquals("", failed[0]);

        // A span of 7 reaches the intent as 2.
        games.showLeaderBoard("lb1", 7);
        assertEquals(2, started().intent.getIntExtra("timeSpan", -1));

        PlayGames.clearPlayer();
        // With the player gone, the load sends another empty message and the failure text names an
        // ApiException.
        games.loadLeaderBoard("lb1", 2, callBack);
        assertEquals(List.of("", ""), messages("PlayerLeaderboardScore"));
        assertTrue(failed[0], failed[0].contains("ApiException"));
    }
}
