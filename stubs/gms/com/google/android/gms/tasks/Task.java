// Stand-in for Google Play services' tasks (stubs/, see README): the outcome of a call that has
// already finished, handed to each listener at once.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final Exception exception;

    public Task(Exception exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Calls the listener at once on the caller's thread, unlike Play services, which calls it
        // later on the main thread.
        listener.onComplete(this);
        return this;
    }
}
