/*
 * Serves ExoPlayer reads of http(s) media over an OkHttp call factory. open builds a request from
 * the DataSpec, runs it synchronously, checks the status, sets how many bytes may be read and
 * skips leading bytes when the server sent the whole file. read then pulls from the response body
 * stream, capped by that count, and close releases the body. The response, its stream and the byte
 * counters are shared between these calls, so open must come before read.
 */
package com.alsavio.factory;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reads http(s) media through an OkHttp client, so the player shares the app's client settings
 * (interceptors, timeouts, connection pool). A DataSpec range becomes a Range header.
 */
public class OkHttpDataSource extends BaseDataSource {

    /**
     * Each data source gets the user agent set at creation time; later setUserAgent calls only
     * affect data sources created afterwards.
     */
    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        @Nullable
        private String userAgent;

        public Factory(OkHttpClient client) {
            callFactory = client;
        }

        public Factory setUserAgent(@Nullable String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent);
        }
    }

    private final Call.Factory callFactory;
    @Nullable
    private final String userAgent;

    @Nullable
    private DataSpec dataSpec;
    @Nullable
    private Response response;
    @Nullable
    private InputStream responseStream;
    private boolean opened;
    /**
     * bytesToRead is how many bytes this open may return, or C.LENGTH_UNSET when unknown;
     * bytesRead counts what read has returned so far.
     */
    private long bytesToRead;
    private long bytesRead;

    private OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent) {
        super(/* isNetwork= */ true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        bytesRead = 0;
        bytesToRead = 0;
        // transferInitializing runs before the request so listeners see the transfer even when it
        // fails; transferStarted only follows a successful status.
        transferInitializing(dataSpec);

        Request request = buildRequest(dataSpec);
        try {
            // execute blocks until the response headers arrive; network failures are wrapped as
            // open-type HttpDataSourceExceptions.
            response = callFactory.newCall(request).execute();
            responseStream = response.body().byteStream();
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int code = response.code();
        // Any status outside 200-299 fails. Headers and message are copied before closeConnection
        // drops the response, and a 416 gets an out-of-range read position as its cause.
        if (!response.isSuccessful()) {
            Map<String, List<String>> headers = response.headers().toMultimap();
            String message = response.message();
            closeConnection();
            IOException cause = code == 416
                    ? new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) : null;
            throw new InvalidResponseCodeException(code, message, cause, headers, dataSpec, new byte[0]);
        }

        // A server that ignores the Range header answers 200 with the whole file, so the bytes
        // before the requested position are skipped here.
        long bytesToSkip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        // A requested length is used as is. Otherwise the body's content length minus the skipped
        // prefix: a 200 answer of 1000 bytes for position 100 gives 900; an unknown length (-1)
        // stays C.LENGTH_UNSET.
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            long contentLength = response.body().contentLength();
            bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        // Set before skipping, so a later close still calls transferEnded if the skip below fails.
        opened = true;
        transferStarted(dataSpec);

        try {
            skipFully(bytesToSkip, dataSpec);
        } catch (IOException e) {
            closeConnection();
            // Errors already typed by skipFully pass through; other IO failures are wrapped as
            // open errors.
            throw e instanceof HttpDataSourceException ? e
                    : HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // With a known total, reads are capped at what remains: 900 to read and 890 read turns a
        // 4096-byte request into 10; at 0 remaining, end of input is returned without reading the
        // stream.
        if (bytesToRead != C.LENGTH_UNSET) {
            long remaining = bytesToRead - bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) Math.min(length, remaining);
        }
        int read;
        try {
            read = responseStream.read(buffer, offset, length);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        // Uses the URL of the request behind the response, so redirects followed by OkHttp show
        // here; null before open and after close.
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        // transferEnded pairs with transferStarted, so it runs once per successful open; the
        // connection is released either way.
        if (opened) {
            opened = false;
            transferEnded();
        }
        closeConnection();
    }

    private Request buildRequest(DataSpec dataSpec) throws HttpDataSourceException {
        // HttpUrl.parse accepts only http and https, so other schemes fail here before any request
        // is made.
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        if (url == null) {
            throw new HttpDataSourceException("Malformed URL", dataSpec,
                    PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, HttpDataSourceException.TYPE_OPEN);
        }
        Request.Builder builder = new Request.Builder().url(url);
        // Spec headers go first, so Range, User-Agent and Accept-Encoding set below replace any
        // header of the same name.
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // Range is inclusive: position 100 with length 50 gives bytes=100-149, and an unset length
        // gives bytes=100-. Position 0 with unset length sends no Range.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            builder.header("Range", range);
        }
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            // OkHttp would otherwise ask for gzip and hide the real content length.
            builder.header("Accept-Encoding", "identity");
        }
        // A POST without a body still gets an empty one, since OkHttp refuses POST with a null
        // body.
        RequestBody body = null;
        if (dataSpec.httpBody != null) {
            body = RequestBody.create(null, dataSpec.httpBody);
        } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            body = RequestBody.create(null, new byte[0]);
        }
        builder.method(dataSpec.getHttpMethodString(), body);
        return builder.build();
    }

    /**
     * Discards bytes in 4096-byte chunks: skipping 10000 takes reads of 4096, 4096 and 1808, or
     * more reads if the stream returns fewer bytes at a time.
     */
    private void skipFully(long bytesToSkip, DataSpec dataSpec) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = responseStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            // The body ending before the position is reached means the position lies past the
            // content.
            if (read == -1) {
                throw new HttpDataSourceException(dataSpec,
                        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, HttpDataSourceException.TYPE_OPEN);
            }
            bytesToSkip -= read;
        }
    }

    private void closeConnection() {
        if (response != null) {
            response.body().close();
            response = null;
        }
        responseStream = null;
    }
}
