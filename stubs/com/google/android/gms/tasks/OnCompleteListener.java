// Stand-in for Play services tasks: called once a Task completes, on the thread that completed it.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
