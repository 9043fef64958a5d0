// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthException (not served by any Maven registry):
// the failure a sign-in attempt reports.
package com.twitter.sdk.android.core;

public class TwitterAuthException extends TwitterException {
    public TwitterAuthException(String detailMessage) {
        super(detailMessage);
    }
}
