// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.handler.HandlerThread, used by the SDK's
// movie classes in src: runs posted TaskCallbacks one at a time on its own thread, each with the same
// resource object. An exception thrown by a task goes to the given UncaughtExceptionHandler.
package com.elvovia.ad.internal.handler;

import android.os.Handler;

public class HandlerThread<T> {
    private final T resource;
    private final Handler handler;

    public HandlerThread(String name, T resource, Thread.UncaughtExceptionHandler exceptionHandler) {
        this.resource = resource;
        android.os.HandlerThread thread = new android.os.HandlerThread(name);
        thread.setUncaughtExceptionHandler(exceptionHandler);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public final void post(TaskCallback<T> callback) {
        handler.post(runnableFor(callback));
    }

    public final void postAtFront(TaskCallback<T> callback) {
        handler.postAtFrontOfQueue(runnableFor(callback));
    }

    private Runnable runnableFor(final TaskCallback<T> callback) {
        return new Runnable() {
            @Override
            public void run() {
                callback.handle(resource);
            }
        };
    }
}
