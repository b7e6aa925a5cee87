// Stand-in for Play services tasks: turns a completed Task into the next value (see Task.continueWithTask).
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
