// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterApiClient (not served by any Maven registry).
// The Twitter API cannot be reached from here: every retrofit2.Call a service returns fails with a
// TwitterException, without touching the network.
package com.twitter.sdk.android.core;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TwitterApiClient {
    private final TwitterSession session;
    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> cls) {
        Object service = services.get(cls);
        if (service == null) {
            service = Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, new UnavailableHandler());
            Object previous = services.putIfAbsent(cls, service);
            if (previous != null) {
                service = previous;
            }
        }
        return (T) service;
    }

    private static final class UnavailableHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "TwitterApiService(unavailable)";
                }
            }
            if (method.getReturnType() == Call.class) {
                return new UnavailableCall<>(method.getName());
            }
            throw new UnsupportedOperationException("Twitter API is not available in this build");
        }
    }

    private static final class UnavailableCall<T> implements Call<T> {
        private final String name;
        private volatile boolean executed;
        private volatile boolean canceled;

        UnavailableCall(String name) {
            this.name = name;
        }

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            throw new IOException("Twitter API is not available in this build (" + name + ")");
        }

        @Override
        public void enqueue(Callback<T> callback) {
            executed = true;
            callback.onFailure(this, new TwitterException("Twitter API is not available in this build (" + name + ")"));
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new UnavailableCall<>(name);
        }

        @Override
        public Request request() {
            // Every call reports the same bare request to the API root, whatever the method and
            // arguments, whereas a Retrofit call gives the request built from that method's path
            // and parameters.
            return new Request.Builder().url("https://api.twitter.com/").build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
