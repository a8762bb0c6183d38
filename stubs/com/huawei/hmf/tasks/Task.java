// Stand-in for the Huawei HMS push SDK (com.huawei.hms / hmf / agconnect); HMS push is a service not
// rebuilt here: turning push on fails as on a device without HMS Core, and no token is given.
package com.huawei.hmf.tasks;

/** A finished task; the listener is called at once. */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
