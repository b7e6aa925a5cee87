/*
 * Wraps Play Games sign-in, leaderboards and snapshot saved games in a lazily created singleton.
 * Each outcome goes two ways: a JSON-like message sent through UnityPlayerBridge to the PLAYER
 * object, and an optional NetCallBack listener. Most entry points use the Activity stored by an
 * earlier loginGame, saveGame or loadGame, and the leaderboard methods return early while none is
 * stored. Saves and loads share currentSaveName, data and the static mSnapshotsClient. Each one
 * waits through SnapshotCoordinator for the name to close, opens it, settles conflicts through
 * processOpenDataOrConflict and processSnapshotOpenResult, then either writes and commits or reads
 * and discards. Picker and conflict screens report back through onActivityResult, which dispatches
 * on request code and may call itself again after a resolution.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameManager {
    public static final int TIME_OUT = 9999;
    private static final String TAG = "GoogleGameManager";
    /**
     * Receiver name passed as the first argument of every UnityPlayerBridge.sendMsg call in this
     * class. LOAD_GAME and SAVE_GAME are the message names for snapshot replies.
     */
    private static final String PLAYER = "PottingMobile";
    private static final String LOAD_GAME = "loadGame";
    private static final String SAVE_GAME = "saveGame";
    private static final int RC_SIGN_IN = 9001;

    /**
     * onActivityResult dispatches on RC_LIST_SAVED_GAMES, RC_SELECT_SNAPSHOT, RC_LOAD_SNAPSHOT and
     * RC_SAVE_SNAPSHOT. They must stay distinct from each other and from the 1001 used for
     * leaderboard screens, or a result would be routed into the wrong branch.
     */
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;
    private static final int RC_SAVED_GAMES = 9009;
    /**
     * Created on first use by getInstance, under the class lock.
     */
    private static GoogleGameManager instance;
    private CountDownTimer mcd;
    /**
     * Both listeners are optional and checked for null before each use. They are read when a task
     * completes, not when the operation starts, so replacing one also redirects results still in
     * flight.
     */
    private NetCallBack mSaveCallBack;
    private NetCallBack mLoadCallBack;
    /**
     * Cap on automatic conflict-resolution rounds in processSnapshotOpenResult. It is also the
     * default retry count read from result intents when the retrycount extra is absent.
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 5;
    /**
     * Activity used to create clients, resolve string resources and start result activities. It
     * stays null until loginGame, saveGame or loadGame stores one, and the leaderboard methods
     * return early while it is null.
     */
    private Activity activity;
    /**
     * Static client shared by the open, commit, discard and resolve calls made through
     * SnapshotCoordinator. saveSnapshot, loadGame, showSnapshots and onAccountChanged rebuild it
     * from the current activity, and onDisconnected clears it. loadFromSnapshot reports the
     * not-signed-in code -2 while it is null.
     */
    private static SnapshotsClient mSnapshotsClient;
    /**
     * The bytes of the last saveSnapshot call, reused when the picker or a save conflict needs
     * them again; empty until the first save.
     */
    private byte[] data = new byte[0];
    /**
     * Name opened whenever no usable metadata is given. saveGame, loadGame and picker results set
     * it before opening. waitForClosedAndOpen reads it when called, so a later assignment only
     * affects later opens.
     */
    private String currentSaveName = "snapshotTemp";
    public void setLoadCallBack(NetCallBack loadCallBack) {
        mLoadCallBack = loadCallBack;
    }

    public void setSaveCallBack(NetCallBack saveCallBack) {
        mSaveCallBack = saveCallBack;
    }

    /**
     * The null check runs entirely inside the class lock, so concurrent first calls still create
     * one instance. Every later call also takes the lock.
     */
    public static GoogleGameManager getInstance() {
        synchronized (GoogleGameManager.class) {
            if (instance == null) {
                instance = new GoogleGameManager();
            }
        }
        return instance;
    }

    private GoogleGameManager() {
    }

    /**
     * Stores the Activity for every later call, starts sign-in, then queries isAuthenticated. On
     * success it fetches the current player and passes id, name and picture as JSON to
     * LoginUtils.getLoginSuccess with 2. Any failure goes to LoginUtils.getLoginError with 2 and a
     * reason.
     */
    public void loginGame(Activity activity) {
        this.activity=activity;
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        // The task returned by signIn is not observed. The isAuthenticated query is issued right
        // away, and its result alone decides which branch runs.
        gamesSignInClient.signIn();

        gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
            // Check if the user is currently signed in.
            boolean isAuthenticated = (task.isSuccessful() &&
                    task.getResult().isAuthenticated());
            if (isAuthenticated) {
                PlayersClient playersClient = PlayGames.getPlayersClient(this.activity);
                playersClient.getCurrentPlayer().addOnCompleteListener(playerTask -> {
                    // A failed player lookup ends here with an error report, so getLoginSuccess is
                    // not called after an authenticated but unreadable player.
                    if (!playerTask.isSuccessful()) {
                        LoginUtils.getLoginError("GoogleGame获取用户信息失败" + playerTask.getException(), 2);
                        return;
                    }
                    LogUtils.e(playerTask.getResult().getCurrentPlayerInfo() + "");
                    JSONObject jsonObject = new JSONObject();
                    // A JSONException is only printed. The object, possibly partly filled, is
                    // still passed to getLoginSuccess below.
                    try {
                        jsonObject.put("id", playerTask.getResult().getPlayerId());
                        jsonObject.put("name", playerTask.getResult().getDisplayName());
                        jsonObject.put("picture", playerTask.getResult().getIconImageUri());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
               LoginUtils.getLoginSuccess(jsonObject, 2);
                    LogUtils.e(jsonObject.toString());
                });
            } else {
                // A failed task contributes its exception text. A successful task whose player is
                // not authenticated contributes the result's toString instead.
                String reason = task.isSuccessful() ? task.getResult().toString() : String.valueOf(task.getException());
                LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录"+reason, 2);
            }
        });
    }

    /**
     * The key becomes currentSaveName, so the open inside saveSnapshot targets that name. The
     * value is encoded with the platform default charset, the same one loadFromSnapshot decodes
     * with.
     */
    public void saveGame(Activity activity, String key, String value) {
        this.activity=activity;
        currentSaveName=key;
        saveSnapshot(null, value.getBytes());
    }

    /**
     * Unlike saveGame, this sets mSnapshotsClient itself before calling loadFromSnapshot, because
     * that method checks the field and does not create a client.
     */
    public void loadGame(Activity activity, String key) {
        this.activity=activity;
        currentSaveName=key;
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        loadFromSnapshot(null);
    }

    /**
     * Same lookup without a listener; results reach only the Unity side.
     */
    public void loadLeaderBoard(String collection,int span) {
        loadLeaderBoard(collection,span,null);
    }

    /**
     * Loads the current player's public score on one leaderboard and span. The Unity side gets
     * PlayerLeaderboardScore with the score as JSON, or an empty string on any miss or failure,
     * and netCallBack gets success or failed when provided.
     */
    public void loadLeaderBoard(String collection,int span,NetCallBack netCallBack) {
        if(activity==null){
            if(netCallBack!=null) {
                netCallBack.failed("null");
            }
            return;
        }
        // Any span other than daily, weekly or all-time is requested as all-time. For example, a
        // span of 7 is replaced by TIME_SPAN_ALL_TIME before the call.
        if (span != LeaderboardVariant.TIME_SPAN_DAILY&&
                span != LeaderboardVariant.TIME_SPAN_WEEKLY &&
                span != LeaderboardVariant.TIME_SPAN_ALL_TIME) {
            // Handle invalid timeSpan
            span = LeaderboardVariant.TIME_SPAN_ALL_TIME;
        }
        PlayGames.getLeaderboardsClient(activity).loadCurrentPlayerLeaderboardScore(collection,span,LeaderboardVariant.COLLECTION_PUBLIC) .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                try {
                    // A null AnnotatedData sends the empty message but does not call netCallBack,
                    // unlike the null-score branch below.
                    if (task.getResult() == null) {
                        // handle result failure case
                        UnityPlayerBridge.sendMsg(PLAYER, "PlayerLeaderboardScore", "");
                    } else {
                        AnnotatedData<LeaderboardScore> result = task.getResult();
                        LeaderboardScore score = result.get();
                        // When the player has no score, Unity gets the empty message, as for a
                        // missing result, and the callback fails.
                        if (score == null) {
                            UnityPlayerBridge.sendMsg(PLAYER, "PlayerLeaderboardScore", "");
                            if (netCallBack != null) {
                                netCallBack.failed("");
                            }
                        } else {
                            // Fields are put in this order. If one put throws, the catch sends the
                            // empty message and passes the partly built JSON to failed.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("DisplayRank", score.getDisplayRank());
                                jsonObject.put("DisplayScore", score.getDisplayScore());
                                jsonObject.put("Rank", score.getRank());
                                jsonObject.put("RawScore", score.getRawScore());
                                jsonObject.put("DisplayName", score.getScoreHolderDisplayName());
                                jsonObject.put("IconImageUrl", score.getScoreHolderIconImageUrl());
                                LogUtils.d("PlayerLeaderboardScore",jsonObject.toString());
                                UnityPlayerBridge.sendMsg(PLAYER, "PlayerLeaderboardScore", jsonObject.toString());
                                if (netCallBack != null) {
                                    netCallBack.success(jsonObject.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                UnityPlayerBridge.sendMsg(PLAYER, "PlayerLeaderboardScore", "");
                                if (netCallBack != null) {
                                    netCallBack.failed(jsonObject.toString());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // getResult() throws when the task failed. The failure listener below sends
                    // the empty message and fails the callback in that case.
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The empty message here matches the no-score case, so the Unity side cannot tell
                // a failed load from a missing score by the message alone.
                UnityPlayerBridge.sendMsg(PLAYER, "PlayerLeaderboardScore", "");
                if (netCallBack != null) {
                    netCallBack.failed(e.toString());
                }
                // handleException only logs. With the empty details string, the log line carries
                // just the status and the exception.
                handleException(e,"");
            }
        });
    }

    /**
     * Opens the screen listing all leaderboards with request code 1001. onActivityResult has no
     * branch for that code, so the screen's result passes through it without effect.
     */
    public void showLeaderBoard() {
        if(activity==null){
            return;
        }
        PlayGames.getLeaderboardsClient(activity)
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // The anonymous listener reads the activity field when the task completes,
                        // so the Activity stored at that moment starts the screen.
                        activity.startActivityForResult(intent, 1001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e,activity.getString(R.string.leaderboards_exception));
                    }
                });
    }

    /**
     * Opens one leaderboard's screen instead of the full list. The span is normalised exactly as
     * in loadLeaderBoard, so an unknown span shows the all-time view.
     */
    public void showLeaderBoard(String collection,int span) {
        if(activity==null){
            return;
        }
        if (span != LeaderboardVariant.TIME_SPAN_DAILY&&
                span != LeaderboardVariant.TIME_SPAN_WEEKLY &&
                span != LeaderboardVariant.TIME_SPAN_ALL_TIME) {
            // Handle invalid timeSpan
            span = LeaderboardVariant.TIME_SPAN_ALL_TIME;
        }
        PlayGames.getLeaderboardsClient(activity).getLeaderboardIntent(collection,span,LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, 1001);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        handleException(e,activity.getString(R.string.leaderboards_exception));
                    }
                });
    }

    /**
     * Without a stored Activity the score is dropped with no report. Otherwise it is handed to
     * submitScore and no outcome is observed here.
     */
    public void submitLeaderBoardScore(String collection,long score) {
        if(activity==null){
            return;
        }
        PlayGames.getLeaderboardsClient(activity).submitScore(collection,score);
    }

    /**
     * After this, loadFromSnapshot reports code -2 until loadGame, saveSnapshot or showSnapshots
     * builds a new client.
     */
    private void onDisconnected() {
        LogUtils.d(TAG, "onDisconnected()");
        mSnapshotsClient = null;
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        LogUtils.d(TAG, "onConnected(): connected to Google APIs");
    }

    /**
     * Rebinds the shared client to the stored Activity, so later opens and commits use the client
     * for that Activity.
     */
    private void onAccountChanged() {
        mSnapshotsClient = PlayGames.getSnapshotsClient(this.activity);
    }

    /**
     * Rebuilds the shared client and asks SnapshotCoordinator for the picker intent with the title
     * and button flags. The picker starts under RC_LIST_SAVED_GAMES, so onActivityResult then
     * loads the chosen save or creates a new one. Needs a stored Activity.
     */
    public void showSnapshots(String title, boolean allowAddButton, boolean allowDelete) {
        mSnapshotsClient = PlayGames.getSnapshotsClient(this.activity);
        SnapshotCoordinator.getInstance()
                .getSelectSnapshotIntent(
                        mSnapshotsClient,
                        title,
                        allowAddButton,
                        allowDelete,
                        MAX_SNAPSHOT_RESOLVE_RETRIES)
                .addOnCompleteListener(
                        new OnCompleteListener<Intent>() {
                            @Override
                            public void onComplete(@NonNull Task<Intent> task) {
                                if (task.isSuccessful()) {
                                    activity.startActivityForResult(task.getResult(), RC_LIST_SAVED_GAMES);
                                } else {
                                    handleException(task.getException(), activity.getString(R.string.show_snapshots_error));
                                }
                            }
                        });
    }

    /**
     * The host Activity has to pass its results here, because nothing else in this class receives
     * them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker's result code is not checked. Only the extras decide what happens: metadata
        // means load that save, the new-snapshot flag means write a fresh one, and an intent with
        // neither is ignored.
        if (requestCode == RC_LIST_SAVED_GAMES) {
            if (data == null) {
                // Nothing to do without result data.
            } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                // The metadata is used as given, so loadFromSnapshot opens by its unique name
                // rather than by the old currentSaveName.
                SnapshotMetadata snapshotMetadata = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                currentSaveName = snapshotMetadata.getUniqueName();
                loadFromSnapshot(snapshotMetadata);
            } else if (data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                // The "new" button gets a name suffixed with the current milliseconds, so each
                // press makes a distinct save. It is written with the bytes of the last
                // saveSnapshot call, or empty before any save.
                currentSaveName = "snapshotTemp-" + System.currentTimeMillis();
                saveSnapshot(null, this.data);
            }
        } else if (requestCode == RC_SELECT_SNAPSHOT) {
            // Result of SelectSnapshotActivity used for choosing a snapshot. Only RESULT_OK with a
            // snapshotmeta extra leads to a load; any other outcome only logs.
            LogUtils.d(TAG, "Selected a snapshot!");
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("snapshotmeta")) {
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                    // currentSaveName follows the selection, so later saves without metadata write
                    // into the chosen snapshot.
                    currentSaveName = snapshotMetadata.getUniqueName();
                    LogUtils.d(TAG, "ok - loading " + currentSaveName);
                    loadFromSnapshot(snapshotMetadata);
                    return;
                }
                LogUtils.w(TAG, "Expected snapshot metadata but found none.");
            }
        } else if (requestCode == RC_LOAD_SNAPSHOT) {
            // Result of SelectSnapshotActivity during a load conflict, or a re-entry from
            // resolveSnapshotConflict. Without conflictId the chosen metadata is loaded. With it,
            // the conflict is resolved using that metadata.
            LogUtils.d(TAG, "Loading a snapshot resultCode = " + resultCode);
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.hasExtra("snapshotmeta")) {
                    String conflictId = data.getStringExtra("conflictId");
                    // The retry count defaults to the maximum when the extra is absent.
                    int retryCount = data.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                    if (conflictId == null) {
                        loadFromSnapshot(snapshotMetadata);
                    } else {
                        LogUtils.d(TAG, "resolving " + snapshotMetadata);
                        // The request code is passed on, so a successful resolution comes back
                        // into this same branch and then loads the resolved snapshot.
                        resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                    }
                }
            }
        } else if (requestCode == RC_SAVE_SNAPSHOT && resultCode == Activity.RESULT_OK && data != null) {
            // Save counterpart of the load branch. Without conflictId, this.data is written into
            // the chosen snapshot, which is why saveSnapshot keeps the last bytes in that field.
            if (data.hasExtra("snapshotmeta")) {
                String conflictId = data.getStringExtra("conflictId");
                int retryCount = data.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);
                SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                if (conflictId == null) {
                    saveSnapshot(snapshotMetadata, this.data);
                } else {
                    LogUtils.d(TAG, "resolving " + snapshotMetadata);
                    resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                }
            }
        }
    }

    /**
     * Requests the picker straight from the snapshot client rather than through
     * SnapshotCoordinator. The title is fixed, add and delete are enabled, and the result code is
     * RC_SAVED_GAMES. Only success is listened for.
     */
    private void showSavedGamesUI() {
        PlayGames.getSnapshotsClient(activity).getSelectSnapshotIntent("See My Saves", true, true, 5).addOnSuccessListener(new OnSuccessListener<Intent>() {
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, RC_SAVED_GAMES);
            }
        });
    }

    /**
     * Stores bytes in this.data so the picker's "new save" path and the save-conflict path can
     * write the same bytes later. Flow: wait for the name to close, open it (creating if needed),
     * settle any conflict, write, commit. Unity gets Code -2 when no client, -1 on failure, 200 on
     * success.
     */
    void saveSnapshot(SnapshotMetadata snapshotMetadata, byte[] bytes) {
        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
        // Refreshing the shared field here means the open in waitForClosedAndOpen and the commit
        // in writeSnapshot both use the client for the current activity.
        mSnapshotsClient = snapshotsClient;
        // Kept before the null check, so the picker's new-save path and the save-conflict path
        // reuse these bytes even when this attempt stops early.
        this.data = bytes;
        if (snapshotsClient == null) {
            UnityPlayerBridge.sendMsg(PLAYER, SAVE_GAME, "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            if (mSaveCallBack != null) {
                mSaveCallBack.failed("google game未登录");
            }
            // A new NullPointerException stands in for a cause, so handleException logs the
            // failure with status 0.
            handleException(new NullPointerException(), activity.getString(R.string.write_snapshot_error));
            return;
        }
        // A failed open reaches both the catch in onComplete and the failure listener below. The
        // Unity side and mSaveCallBack therefore each receive a failure from both places.
        waitForClosedAndOpen(snapshotMetadata).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask) {

                SnapshotsClient.DataOrConflict<Snapshot> result;
                try {
                    result = openTask.getResult();
                } catch (Exception e) {
                    e.printStackTrace();
                    UnityPlayerBridge.sendMsg(PLAYER, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                    if (mSaveCallBack != null) {
                        mSaveCallBack.failed(openTask.getException().toString());
                    }
                    handleException(openTask.getException(), activity.getString(R.string.write_snapshot_error));
                    return;
                }
                // Retry count starts at 0. Without a conflict the listener runs at once with the
                // opened snapshot. With one, it runs after automatic resolution, with the kept
                // snapshot, null, or an error.
                processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result, 0, new OnSnapshotCompleteListener() {
                    @Override
                    public void onSnapshotComplete(Snapshot snapshot) {
                        // A null snapshot sends Code -1, but mSaveCallBack is not called on this
                        // path.
                        if (snapshot == null) {
                            UnityPlayerBridge.sendMsg(PLAYER, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                            return;
                        }
                        LogUtils.d(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());
                        // Writes the bytes argument rather than this.data, so a save started
                        // meanwhile cannot change what this write stores.
                        writeSnapshot(snapshot, bytes).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                            @Override
                            public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                if (task.isSuccessful()) {
                                    LogUtils.i(TAG, "Snapshot saved!");
                                    UnityPlayerBridge.sendMsg(PLAYER, SAVE_GAME, "{\"Code\":200,\"Msg\":\"存档成功\"}");
                                    if (mSaveCallBack != null) {
                                        mSaveCallBack.success("存档成功");
                                    }
                                } else {
                                    UnityPlayerBridge.sendMsg(PLAYER, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                    if (mSaveCallBack != null) {
                                        mSaveCallBack.failed(task.getException().toString());
                                    }
                                    handleException(task.getException(), activity.getString(R.string.write_snapshot_error));
                                }
                            }
                        });
                    }

                    @Override
                    public void onSnapshotError(String error) {
                        // Reached when automatic conflict resolution fails. The error text goes to
                        // the callback, but handleException is not called.
                        UnityPlayerBridge.sendMsg(PLAYER, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                        if (mSaveCallBack != null) {
                            mSaveCallBack.failed(error);
                        }
                    }
                });
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                UnityPlayerBridge.sendMsg(PLAYER, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                if (mSaveCallBack != null) {
                    mSaveCallBack.failed(e.toString());
                }
                handleException(e, activity.getString(R.string.write_snapshot_error));
            }
        });
    }

    /**
     * Without a conflict it calls the listener synchronously with the opened snapshot and also
     * returns it. With a conflict it starts resolution at retryCount + 1, returns null at once,
     * and calls the listener later from a task callback. Callers must therefore rely on the
     * listener, not the return value.
     */
    Snapshot processOpenDataOrConflict(int requestCode, DataOrConflict<Snapshot> result, int retryCount, OnSnapshotCompleteListener onSnapshotCompleteListener) {
        if (!result.isConflict()) {
            onSnapshotCompleteListener.onSnapshotComplete(result.getData());
            return result.getData();
        }
        LogUtils.i(TAG, "Open resulted in a conflict!");

        try {
            // Starting from 0, the first round runs with 1. resolveConflict is then called at
            // counts 1 to 4, and a conflict still present at count 5 ends resolution with the
            // conflicting snapshot.
            processSnapshotOpenResult(result, retryCount + 1).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                @Override
                public void onComplete(@NonNull Task<Snapshot> task) {
                    try {
                        // A null resolved snapshot becomes onSnapshotError("null"). If the task
                        // failed, getResult() throws into the catch below, which reports the
                        // error to the listener.
                        if (task == null || task.getResult() == null) {
                            // A null snapshot at this point comes from the completion with null in
                            // processSnapshotOpenResult.
                            onSnapshotCompleteListener.onSnapshotError("null");
                        } else {
                            onSnapshotCompleteListener.onSnapshotComplete(task.getResult());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "The conflict that was being resolved doesn't exist");
                        onSnapshotCompleteListener.onSnapshotError(String.valueOf(e));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns an open result into one snapshot task. A non-conflict completes with its data. A
     * conflict keeps the newer of the two snapshots, resolves with it, and recurses on the outcome
     * with the count raised by one, until no conflict remains or the cap is reached.
     */
    private Task<Snapshot> processSnapshotOpenResult(DataOrConflict<Snapshot> result, final int retryCount) {
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
            taskCompletionSource.setResult(result.getData());
            return taskCompletionSource.getTask();
        }
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        // getSnapshot and getConflictingSnapshot are the two sides compared below. The cap branch
        // returns the conflicting side without comparing.
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();
        // At the maximum count it stops resolving and completes with getConflictingSnapshot() as
        // it is. No resolveConflict call is made on this path.
        if (retryCount == MAX_SNAPSHOT_RESOLVE_RETRIES) {
            LogUtils.e(TAG, "存档冲突处理失败--使用本地存档");
            TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
            taskCompletionSource.setResult(conflict.getConflictingSnapshot());
            return taskCompletionSource.getTask();
        }
        // Keep the most recently modified snapshot.
        if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            snapshot = conflictSnapshot;
        }
        // The guard in then is false only when this call started above the cap. For example, the
        // default retry count 5 from an intent reaches here as 6: one resolveConflict round runs,
        // then the task completes with null. If resolveConflict failed, getResult throws and fails
        // the returned task.
        return PlayGames.getSnapshotsClient(activity).resolveConflict(conflict.getConflictId(), snapshot).continueWithTask(new Continuation<DataOrConflict<Snapshot>, Task<Snapshot>>() {
            @Override
            public Task<Snapshot> then(@NonNull Task<DataOrConflict<Snapshot>> task) throws Exception {
                LogUtils.e(TAG, "存档冲突--resolve snapshot conflicts");
                if (retryCount <= MAX_SNAPSHOT_RESOLVE_RETRIES) {
                    return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                }
                LogUtils.e(TAG, "Could not resolve snapshot conflicts");
                TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
                taskCompletionSource.setResult(null);
                return taskCompletionSource.getTask();
            }
        });
    }

    /**
     * Freezes each snapshot's metadata into a parcelable list and starts SelectSnapshotActivity
     * under the given request code. conflictId and retryCount travel with it, so onActivityResult
     * can continue resolution with the user's choice.
     */
    private void selectSnapshotItem(int requestCode, ArrayList<Snapshot> snapshots, String conflictId, int retryCount) {
        ArrayList<Parcelable> freezeList = new ArrayList<>(snapshots.size());
        for (Snapshot snapshot : snapshots) {
            freezeList.add(snapshot.getMetadata().freeze());
        }
        Intent i = new Intent(activity, SelectSnapshotActivity.class);
        i.putParcelableArrayListExtra("snapshotmetaList", freezeList);
        i.putExtra("conflictId", conflictId);
        i.putExtra("retrycount", retryCount);
        LogUtils.d(TAG, "Starting activity to select snapshot");
        activity.startActivityForResult(i, requestCode);
    }

    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data) {
        // Overwrites the snapshot contents with data. The metadata description is set to the
        // current local time.
        snapshot.getSnapshotContents().writeBytes(data);
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription("Modified data at: " + Calendar.getInstance().getTime()).build();
        // Commits through SnapshotCoordinator with the shared client, which saveSnapshot set just
        // before opening.
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);
    }

    /**
     * Reopens the snapshot chosen for the conflict and resolves conflictId with it. On success it
     * re-enters onActivityResult with the same request code, RESULT_OK and only the metadata
     * extra. With no conflictId present, the load or save branch then simply reopens that snapshot.
     */
    private Task<DataOrConflict<Snapshot>> resolveSnapshotConflict(final int requestCode, final String conflictId, final int retryCount, SnapshotMetadata snapshotMetadata) {
        // retryCount only passes through to processOpenDataOrConflict, where it starts the
        // automatic rounds if the resolution itself produces a new conflict.
        LogUtils.i(TAG, "Resolving conflict retry count = " + retryCount + " conflictid = " + conflictId);
        return waitForClosedAndOpen(snapshotMetadata).continueWithTask(new Continuation<DataOrConflict<Snapshot>, Task<DataOrConflict<Snapshot>>>() {
            @Override
            public Task<DataOrConflict<Snapshot>> then(@NonNull Task<DataOrConflict<Snapshot>> task) throws Exception {
                // getResult throws when waiting or opening failed, and that failure becomes the
                // failure of the returned task.
                Snapshot snapshot = task.getResult().getData();
                return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient, conflictId, snapshot).addOnCompleteListener(new OnCompleteListener<DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<DataOrConflict<Snapshot>> resolveTask) {
                        // A failed resolution is only logged. Nothing reaches the Unity side or
                        // the callbacks from this path.
                        if (!resolveTask.isSuccessful()) {
                            handleException(resolveTask.getException(), "There was a problem opening a file for resolving the conflict!");
                        } else {
                            processOpenDataOrConflict(requestCode, resolveTask.getResult(), retryCount, new OnSnapshotCompleteListener() {
                                public void onSnapshotComplete(Snapshot snapshot) {
                                    LogUtils.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot);
                                    if (snapshot != null) {
                                        // The intent has an empty action and only carries the
                                        // frozen metadata that the load or save branch reads.
                                        Intent i = new Intent("");
                                        i.putExtra("snapshotmeta", snapshot.getMetadata().freeze());
                                        onActivityResult(requestCode, Activity.RESULT_OK, i);
                                    }
                                }

                                @Override
                                public void onSnapshotError(String error) {
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the given metadata, or currentSaveName when it is null, and settles conflicts. The
     * bytes are read as a string and sent as Data with Code 200, then the snapshot is discarded
     * and closed. Because nothing is written, discarding releases the name for the next
     * waitForClosed.
     */
    void loadFromSnapshot(SnapshotMetadata snapshotMetadata) {
        if (mSnapshotsClient == null) {
            UnityPlayerBridge.sendMsg(PLAYER, LOAD_GAME, "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            if (mLoadCallBack != null) {
                mLoadCallBack.failed("google game未登录");
            }
            handleException(new NullPointerException(), activity.getString(R.string.write_snapshot_error));
            return;
        }
        waitForClosedAndOpen(snapshotMetadata).addOnSuccessListener(new OnSuccessListener<DataOrConflict<Snapshot>>() {
            public void onSuccess(DataOrConflict<Snapshot> result) {
                processOpenDataOrConflict(RC_LOAD_SNAPSHOT, result, 0, new OnSnapshotCompleteListener() {
                    @Override
                    public void onSnapshotComplete(Snapshot snapshot) {
                        // A null snapshot is reported as a missing save with Code -1. Nothing is
                        // discarded here, since there is no snapshot to close.
                        if (snapshot == null) {
                            LogUtils.w(TAG, "Conflict was not resolved automatically, waiting for user to resolve.");
                            UnityPlayerBridge.sendMsg(PLAYER, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败,存档不存在\"}");
                            if (mLoadCallBack != null) {
                                mLoadCallBack.failed("拉取存档失败,存档不存在");
                                return;
                            }
                            return;
                        }

                        try {
                            // new String uses the default charset, the same one saveGame's
                            // getBytes encodes with, so text written by saveGame reads back
                            // unchanged.
                            String jsonData = new String(snapshot.getSnapshotContents().readFully());
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("Code", 200);
                            jsonObject.put("Data", jsonData);
                            UnityPlayerBridge.sendMsg(PLAYER, LOAD_GAME, jsonObject.toString());
                            if (mLoadCallBack != null) {
                                mLoadCallBack.success(jsonData);
                            }
                            LogUtils.i(TAG, "Snapshot loaded:" + jsonObject.toString());
                        } catch (IOException | JSONException e) {
                            LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                            UnityPlayerBridge.sendMsg(PLAYER, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
                            if (mLoadCallBack != null) {
                                mLoadCallBack.failed(e.getMessage());
                            }
                        }
                        // Placed after the try/catch, so the snapshot is released whether reading
                        // succeeded or failed with an IOException or JSONException. A discard
                        // failure is only logged, after Unity has already been told.
                        SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                handleException(e, "There was a problem discarding the snapshot!");
                                LogUtils.e(TAG, "There was a problem discarding the snapshot!" + e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onSnapshotError(String error) {
                        // Reports a resolution error as a missing save. The callback gets the
                        // error text rather than the fixed message.
                        UnityPlayerBridge.sendMsg(PLAYER, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败,存档不存在\"}");
                        if (mLoadCallBack != null) {
                            mLoadCallBack.failed(error);
                        }
                    }

                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Reached when waiting or opening failed. Those steps already log through
                // handleException, so this only reports to the Unity side and the callback.
                LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                UnityPlayerBridge.sendMsg(PLAYER, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
                if (mLoadCallBack != null) {
                    mLoadCallBack.failed(e.getMessage());
                }
            }
        });
    }

    /**
     * Chooses a name, waits through SnapshotCoordinator for that name to be closed, then opens it.
     * The continuation does not read the wait result, so the open is attempted even after a failed
     * wait, which is only logged. Open failures are logged here and still fail the returned task
     * for the caller.
     */
    private Task<DataOrConflict<Snapshot>> waitForClosedAndOpen(final SnapshotMetadata snapshotMetadata) {
        // Metadata without a unique name counts as absent, so the open falls back to
        // currentSaveName.
        final boolean useMetadata = snapshotMetadata != null && snapshotMetadata.getUniqueName() != null;
        if (useMetadata) {
            LogUtils.i(TAG, "Opening snapshot using metadata: " + snapshotMetadata);
        } else {
            LogUtils.i(TAG, "Opening snapshot using currentSaveName: " + currentSaveName);
        }
        // Captured now, so a later change to currentSaveName does not affect this open.
        final String filename = useMetadata ? snapshotMetadata.getUniqueName() : currentSaveName;
        return SnapshotCoordinator.getInstance()
                .waitForClosed(filename)
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                handleException(e, "There was a problem waiting for the file to close!");
                                LogUtils.e(TAG, "There was a problem waiting for the file to close!" + e.getMessage());
                            }
                        })
                .continueWithTask(
                        new Continuation<Result, Task<DataOrConflict<Snapshot>>>() {
                            @Override
                            public Task<DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                                // Metadata opens through the metadata overload. A name opens by
                                // filename with true as the last argument.
                                Task<DataOrConflict<Snapshot>> openTask =
                                        useMetadata
                                                ? SnapshotCoordinator.getInstance().open(mSnapshotsClient, snapshotMetadata)
                                                : SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);
                                return openTask.addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        LogUtils.e(TAG, e.getMessage());
                                        handleException(
                                                e,
                                                useMetadata
                                                        ? activity.getString(R.string.error_opening_metadata)
                                                        : activity.getString(R.string.error_opening_filename));
                                    }
                                });
                            }
                        });
    }

    /**
     * Only logs. The status is the ApiException code, or 0 for any other exception, formatted with
     * details into status_exception_error. Three specific codes add a further log line. It uses
     * the stored Activity for string resources, so it needs one.
     */
    private void handleException(Exception exception, String details) {
        int status = 0;

        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            status = apiException.getStatusCode();
        }
        LogUtils.e(
                TAG,
                activity.getString(R.string.status_exception_error, details, status, exception));

        if (status == 26570) {
            LogUtils.i(TAG, "Error: Snapshot not found");
        } else if (status == 26572) {
            LogUtils.i(TAG, "Error: Snapshot contents unavailable");
        } else if (status == 26575) {
            LogUtils.i(TAG, "Error: Snapshot folder unavailable");
        }
    }

    /**
     * Carries the outcome of open and conflict resolution back to save and load.
     * onSnapshotComplete gets the snapshot to use or null, and onSnapshotError gets text from a
     * failed resolution. The no-conflict path calls it synchronously; the conflict path calls it
     * later from a task callback.
     */
    interface OnSnapshotCompleteListener {

        void onSnapshotComplete(Snapshot snapshot);

        void onSnapshotError(String error);
    }


}
