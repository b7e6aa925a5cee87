// Stand-in for Play services tasks: thrown by Task.getResult() when the task failed; the cause is the failure.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
