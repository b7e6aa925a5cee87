// Stand-in for the contents of an open Play Games saved game: bytes kept until commit.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public synchronized byte[] readFully() throws IOException {
        return bytes.clone();
    }

    /** Replaces the whole contents. */
    public synchronized boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
