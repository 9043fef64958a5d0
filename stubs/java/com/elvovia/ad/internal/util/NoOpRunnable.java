// Stand-in for the Five ad SDK's internal com.elvovia.ad.internal.util.NoOpRunnable, used by the SDK's
// movie classes in src.
package com.elvovia.ad.internal.util;

public final class NoOpRunnable implements Runnable {
    public static final NoOpRunnable INSTANCE = new NoOpRunnable();

    private NoOpRunnable() {
    }

    @Override
    public void run() {
    }
}
