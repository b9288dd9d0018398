package de.lorletec.api.interceptors;

import de.lorletec.common.utils.Empty;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the API token as "x-access-token" header to every request, after the given prefix
 * (empty for the bare token). Without a token the request goes out unchanged.
 */
public class AuthInterceptor implements Interceptor {

    public static final String HEADER = "x-access-token";

    private volatile String token;
    private final String prefix;

    public AuthInterceptor(String token, String prefix) {
        this.token = token;
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String t = token;
        Request request = chain.request();
        if (Empty.is(t)) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().header(HEADER, prefix + t).build());
    }
}
