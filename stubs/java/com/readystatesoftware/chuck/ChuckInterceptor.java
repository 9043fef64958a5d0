// Stand-in for Chuck's com.readystatesoftware.chuck.ChuckInterceptor (built on okhttp 3 and the old
// support library): an okhttp3 Interceptor that passes every request through unchanged and records
// nothing.
package com.readystatesoftware.chuck;

import android.content.Context;
import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.Response;

public final class ChuckInterceptor implements Interceptor {
  private boolean showNotification = true;

  public ChuckInterceptor(Context context) {
  }

  public ChuckInterceptor showNotification(boolean show) {
    this.showNotification = show;
    return this;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    return chain.proceed(chain.request());
  }
}
