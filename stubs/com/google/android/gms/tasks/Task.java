// Stand-in for Google Play services' Task: always already complete; listeners are called on the main looper (posted).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) { this.result = result; this.exception = exception; }

    public boolean isSuccessful() { return exception == null; }

    /** The result; throws IllegalStateException wrapping the failure if the task failed. */
    public T getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public Exception getException() { return exception; }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
