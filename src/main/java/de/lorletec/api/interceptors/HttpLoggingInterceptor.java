package de.lorletec.api.interceptors;

import de.lorletec.common.utils.L;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each API request with its result and duration, e.g.
 * "GET https://host/api/device -> 200 (84 ms)". Bodies are not read, so streamed responses stay
 * untouched.
 */
public class HttpLoggingInterceptor implements Interceptor {

    private static final String TAG = "DBG.Http";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            L.d(TAG, request.method() + " " + request.url() + " -> failed: " + e);
            throw e;
        }
        long ms = (System.nanoTime() - start) / 1000000L;
        L.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " (" + ms + " ms)");
        return response;
    }
}
