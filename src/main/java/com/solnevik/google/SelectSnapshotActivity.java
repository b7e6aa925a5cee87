/*
 * Shows saved-game metadata as one text row per item in a list built in code, with no layout file,
 * and returns the item that was tapped. The rows are in the same order as the extra, so a row's
 * position indexes straight into items.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the "snapshotmetaList" extra in a ListView (id android.R.id.list). Choosing one returns RESULT_OK
 * with it as "snapshotmeta", plus the "conflictId" and "retrycount" extras this activity was given.
 */
public class SelectSnapshotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final ArrayList<Parcelable> items = intent.getParcelableArrayListExtra("snapshotmetaList");
        ArrayList<String> lines = new ArrayList<>();
        for (Parcelable item : items) {
            // Each item must be a SnapshotMetadata, or this cast throws.
            SnapshotMetadata metadata = (SnapshotMetadata) item;
            // Each row has three lines: the unique name, the description, and the last-modified
            // time in milliseconds, shown through Date's toString.
            lines.add(metadata.getUniqueName() + "\n" + metadata.getDescription()
                    + "\n" + new Date(metadata.getLastModifiedTimestamp()));
        }
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // position is a direct index into items because lines was built from items in the same
            // order.
            Intent data = new Intent().putExtra("snapshotmeta", items.get(position))
                    .putExtra("conflictId", intent.getStringExtra("conflictId"));
            // retrycount is copied only when the caller sent one, so the default of 0 is never put
            // into the result.
            if (intent.hasExtra("retrycount")) {
                data.putExtra("retrycount", intent.getIntExtra("retrycount", 0));
            }
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(listView);
    }
}
