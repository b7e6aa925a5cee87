// Stand-in for Play Games saved games: each player's saves in memory by name (bytes, description, last
// modified). A test may make the next open of a name a conflict with another version (conflictOnNextOpen).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SnapshotsClient {
    /** Saves by player id + "/" + name; other versions waiting for a name; conflict ids to their save. */
    private static final Map<String, Snapshot> saves = new HashMap<>();
    private static final Map<String, List<Snapshot>> nextConflicts = new HashMap<>();
    private static final Map<String, String> conflicts = new HashMap<>();

    SnapshotsClient() {
    }

    static synchronized void clear() {
        saves.clear();
        nextConflicts.clear();
        conflicts.clear();
    }

    /** Hook: the next open of this name (any player) is a conflict with this other version. Repeat for more rounds. */
    public static synchronized void conflictOnNextOpen(String name, byte[] otherData, long otherTimestamp) {
        nextConflicts.computeIfAbsent(name, k -> new ArrayList<>())
                .add(new Snapshot(new SnapshotMetadata(name, "", otherTimestamp), otherData));
    }

    /** Hook: the picker's answer, the chosen save, or with null the "new save" button. */
    public static Intent pickerAnswer(SnapshotMetadata chosen) {
        return chosen == null ? new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true)
                : new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", chosen.freeze());
    }

    /** ApiException 26570 when the name is missing and create is false; a created save is empty. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean create) {
        Player player = PlayGames.player();
        if (player == null) {
            return PlayGames.signInRequired();
        }
        String key = player.getPlayerId() + "/" + name;
        synchronized (SnapshotsClient.class) {
            if (!saves.containsKey(key)) {
                if (!create) {
                    return PlayGames.failed(new ApiException(26570));
                }
                saves.put(key, new Snapshot(new SnapshotMetadata(name, "", System.currentTimeMillis()), new byte[0]));
            }
            return PlayGames.done(openSaved(key));
        }
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata snapshotMetadata) {
        return open(snapshotMetadata.getUniqueName(), false);
    }

    /** Saves the contents and the change's description; last modified becomes now. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        Player player = PlayGames.player();
        if (player == null) {
            return PlayGames.signInRequired();
        }
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata saved = new SnapshotMetadata(old.getUniqueName(),
                change.getDescription() != null ? change.getDescription() : old.getDescription(), System.currentTimeMillis());
        store(player.getPlayerId() + "/" + old.getUniqueName(), saved, snapshot);
        return PlayGames.done(saved.freeze());
    }

    /** Nothing is saved. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return PlayGames.done(null);
    }

    /**
     * The given snapshot (contents, description, time) becomes the saved version; the answer is that save open
     * again, or the next conflict when one waits. ApiException 26576 for an unknown conflict id.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        if (PlayGames.player() == null) {
            return PlayGames.signInRequired();
        }
        synchronized (SnapshotsClient.class) {
            String key = conflicts.remove(conflictId);
            if (key == null) {
                return PlayGames.failed(new ApiException(26576));
            }
            store(key, snapshot.getMetadata().freeze(), snapshot);
            return PlayGames.done(openSaved(key));
        }
    }

    /** Stands for the Play Games saved-games screen; extra "snapshots" lists the player's saves. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        // Only the title is used; allowAddButton, allowDelete and maxSnapshots change nothing
        // here, and every save is listed, while Play Games applies them to its screen.
        Player player = PlayGames.player();
        if (player == null) {
            return PlayGames.signInRequired();
        }
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        synchronized (SnapshotsClient.class) {
            for (Map.Entry<String, Snapshot> e : saves.entrySet()) {
                if (e.getKey().startsWith(player.getPlayerId() + "/")) {
                    list.add(e.getValue().getMetadata().freeze());
                }
            }
        }
        return PlayGames.done(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title).putParcelableArrayListExtra("snapshots", list));
    }

    private static synchronized void store(String key, SnapshotMetadata metadata, Snapshot snapshot) {
        saves.put(key, new Snapshot(metadata, read(snapshot)));
    }

    private static byte[] read(Snapshot snapshot) {
        try {
            return snapshot.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A copy of the save open, or a conflict with the next other version waiting for its name. */
    private static synchronized DataOrConflict<Snapshot> openSaved(String key) {
        Snapshot saved = saves.get(key);
        Snapshot open = new Snapshot(saved.getMetadata().freeze(), read(saved));
        List<Snapshot> others = nextConflicts.get(open.getMetadata().getUniqueName());
        if (others == null || others.isEmpty()) {
            return new DataOrConflict<>(open, null);
        }
        String conflictId = UUID.randomUUID().toString();
        conflicts.put(conflictId, key);
        return new DataOrConflict<>(null, new SnapshotConflict(conflictId, open, others.remove(0)));
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /** The saved version (getSnapshot) against the other one (getConflictingSnapshot, this device's). */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
