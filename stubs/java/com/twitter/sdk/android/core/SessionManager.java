// Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager (not served by any Maven registry).
// Holds the active session in memory; since sign-in is not available here it stays null.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    SessionManager() {
    }

    public T getActiveSession() {
        return activeSession;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
