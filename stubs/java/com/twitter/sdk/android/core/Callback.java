// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (not served by any Maven registry):
// a retrofit2.Callback that hands a Result to success() and a TwitterException to failure().
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(new Result<>(response.body(), response));
        } else {
            failure(new TwitterException("HTTP request failed, Status: " + response.code()));
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        if (t instanceof TwitterException) {
            failure((TwitterException) t);
        } else {
            failure(new TwitterException("Request Failure", t));
        }
    }
}
