/*
 * Wraps a SnapshotsClient so that at most one open of each saved-game name is in flight at a time,
 * tracking the held names in a set guarded by the instance lock. An open of a name that is not
 * held adds it and calls the client. An open of a name that is already held queues a
 * TaskCompletionSource for that name and then tries again. commitAndClose, discardAndClose, a
 * failed open and a failed conflict resolution each free the name and release all of its waiters.
 * Each released waiter tries again, so only one of them gets the name and the rest wait once more.
 */
package com.solnevik.google;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.SnapshotsClient.DataOrConflict;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Keeps the opens of one saved-game name in order: a name is open from open() until its snapshot is
 * committed or discarded, or the open or a conflict resolution fails. An open of a name already open
 * waits until it is closed.
 */
public class SnapshotCoordinator {
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    /**
     * Names held between the start of an open and their close. A failed open removes its name
     * again.
     */
    private final Set<String> opened = new HashSet<>();
    /**
     * For each name, the waiters to release on its next close. setClosed removes the whole list at
     * once, so each waiter is released only once.
     */
    private final Map<String, List<TaskCompletionSource<Result>>> closeWaiters = new HashMap<>();

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    private SnapshotCoordinator() {
    }

    /** Completes (with a null Result) once no open of the name is in flight. */
    public synchronized Task<Result> waitForClosed(String filename) {
        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        // Checked under the same lock that setClosed takes, so a close cannot happen between this
        // check and adding the waiter.
        if (opened.contains(filename)) {
            closeWaiters.computeIfAbsent(filename, k -> new ArrayList<>()).add(source);
        } else {
            // Nothing is open for this name, so the task is already complete and any continuation
            // runs without waiting.
            source.setResult(null);
        }
        return source.getTask();
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename, boolean createIfNotFound) {
        // The client call is wrapped in a Supplier so that it runs only once this caller holds the
        // name.
        return openInTurn(filename, () -> client.open(filename, createIfNotFound));
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        // Keyed by the metadata's unique name, so both open forms share one turn per name.
        return openInTurn(metadata.getUniqueName(), () -> client.open(metadata));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String filename = snapshot.getMetadata().getUniqueName();
        // The listener runs whether the commit succeeds or fails, so the name is freed in both
        // cases.
        return client.commitAndClose(snapshot, change).addOnCompleteListener(task -> setClosed(filename));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        String filename = snapshot.getMetadata().getUniqueName();
        return client.discardAndClose(snapshot).addOnCompleteListener(task -> setClosed(filename));
    }

    /** The name stays open with the snapshot the resolution gives. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client, String conflictId, Snapshot snapshot) {
        String filename = snapshot.getMetadata().getUniqueName();
        // For example, when a resolution fails, setClosed releases any open that is waiting on the
        // same name.
        return client.resolveConflict(conflictId, snapshot).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                setClosed(filename);
            }
        });
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    private Task<DataOrConflict<Snapshot>> openInTurn(String filename, Supplier<Task<DataOrConflict<Snapshot>>> opener) {
        synchronized (this) {
            // add returns false when the name is already held. waitForClosed runs while this
            // reentrant lock is still held, so no close can happen between the failed add and
            // queuing the waiter.
            if (!opened.add(filename)) {
                return waitForClosed(filename).continueWithTask(task -> openInTurn(filename, opener));
            }
        }
        // Called outside the lock, so the lock only ever covers the set and the map. A successful
        // open keeps the name held even when the result is a conflict.
        return opener.get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                setClosed(filename);
            }
        });
    }

    private void setClosed(String filename) {
        List<TaskCompletionSource<Result>> waiters;
        synchronized (this) {
            opened.remove(filename);
            waiters = closeWaiters.remove(filename);
        }
        // Waiters are released after the lock is let go, because setResult can start continuations
        // that call openInTurn and take the lock again.
        if (waiters != null) {
            for (TaskCompletionSource<Result> waiter : waiters) {
                waiter.setResult(null);
            }
        }
    }
}
