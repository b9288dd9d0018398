package de.lorletec.api.interceptors;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lets a single API method set its own timeouts with request headers, e.g.
 * {@code @Headers(TimeoutInterceptor.READ_TIMEOUT + ": 600000")}, in milliseconds. The headers
 * are removed before the request is sent. Requests without them keep the client's timeouts.
 */
public class TimeoutInterceptor implements Interceptor {

    public static final String CONNECT_TIMEOUT = "X-Connect-Timeout";
    public static final String READ_TIMEOUT = "X-Read-Timeout";
    public static final String WRITE_TIMEOUT = "X-Write-Timeout";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String connect = request.header(CONNECT_TIMEOUT);
        String read = request.header(READ_TIMEOUT);
        String write = request.header(WRITE_TIMEOUT);
        if (connect == null && read == null && write == null) {
            return chain.proceed(request);
        }
        if (connect != null) {
            chain = chain.withConnectTimeout(Integer.parseInt(connect.trim()), TimeUnit.MILLISECONDS);
        }
        if (read != null) {
            chain = chain.withReadTimeout(Integer.parseInt(read.trim()), TimeUnit.MILLISECONDS);
        }
        if (write != null) {
            chain = chain.withWriteTimeout(Integer.parseInt(write.trim()), TimeUnit.MILLISECONDS);
        }
        return chain.proceed(request.newBuilder()
                .removeHeader(CONNECT_TIMEOUT)
                .removeHeader(READ_TIMEOUT)
                .removeHeader(WRITE_TIMEOUT)
                .build());
    }
}
