// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Twitter (not served by any Maven registry).
// Sign-in cannot run here: initialize only keeps the configuration.
package com.twitter.sdk.android.core;

public class Twitter {
    private static volatile TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
