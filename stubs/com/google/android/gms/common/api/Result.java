// Stand-in for Play services' Result: the outcome type of SnapshotCoordinator.waitForClosed (carries nothing here).
package com.google.android.gms.common.api;

public interface Result {
}
