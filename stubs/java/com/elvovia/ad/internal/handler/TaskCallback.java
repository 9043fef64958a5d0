// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.handler.TaskCallback, used by the SDK's
// movie classes in src: a task that a HandlerThread runs with its resource.
package com.elvovia.ad.internal.handler;

public interface TaskCallback<T> {
    void handle(T resource);
}
