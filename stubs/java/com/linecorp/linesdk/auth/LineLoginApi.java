// Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi (not served by any Maven registry).
// LINE sign-in cannot run here: the login intent names no screen that exists, and every login result
// is a failure (CANCEL without data, AUTHENTICATION_AGENT_ERROR otherwise) with no credential.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;

public class LineLoginApi {
    private static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    private static final String EXTRA_CHANNEL_ID = "channel_id";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null);
    }
}
