// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterSession (not served by any Maven registry).
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    /**
     * Stored but not readable here; Twitter Kit's TwitterSession also offers getUserId(), which
     * this stub lacks.
     */
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userName;
    }
}
