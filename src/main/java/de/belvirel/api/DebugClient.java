package de.belvirel.api;

import android.content.Context;

import de.belvirel.common.model.DownloadAppResult;
import de.belvirel.helper.Preferences;
import de.lorletec.OkHttp;
import de.lorletec.common.utils.FileUtils;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends debug files (logcat dumps) to the debug endpoint of the REST API and downloads files from
 * it. Calls are blocking and are made from jobs. Routes: POST {base}debug/upload (multipart:
 * "file", "open_channel", "device_id") and GET {base}debug/download/{id}.
 */
public class DebugClient {

    private static final String TAG = "DBG.DebugClient";

    private static final String ROUTE_UPLOAD = "debug/upload";
    private static final String ROUTE_DOWNLOAD = "debug/download";

    private final OkHttpClient client;

    /**
     * @param longTimeouts true for big transfers such as app downloads (read timeout of 5 minutes
     *                     instead of 60 seconds)
     */
    public DebugClient(boolean longTimeouts) {
        client = OkHttp.getInstance().newBuilder()
                .readTimeout(longTimeouts ? 300 : 60, TimeUnit.SECONDS)
                .writeTimeout(longTimeouts ? 300 : 60, TimeUnit.SECONDS)
                .build();
    }

    private static HttpUrl.Builder baseUrl() {
        return RestClient.getInstance().getRetrofit().baseUrl().newBuilder();
    }

    /**
     * Uploads the file.
     *
     * @param openChannel true when the result goes to the open (shared) channel
     * @return null on success, otherwise the error text
     */
    public String sendFileToSlack(File file, boolean openChannel) {
        if (file == null || !file.exists()) {
            return "file not found";
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("open_channel", String.valueOf(openChannel))
                .addFormDataPart("device_id", Preferences.getInstance().getDeviceId())
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file))
                .build();
        Request request = new Request.Builder()
                .url(baseUrl().addPathSegments(ROUTE_UPLOAD).build())
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return null;
            }
            return "upload failed: " + response.code() + " " + response.message();
        } catch (IOException e) {
            L.e(TAG, e, "sendFileToSlack");
            return "upload failed: " + e.getMessage();
        }
    }

    /**
     * Downloads the file with the given id into the temp directory as an apk.
     *
     * @return the file, or the error text
     */
    public DownloadAppResult download(Context context, String id) {
        DownloadAppResult result = new DownloadAppResult();
        File dir = FileUtils.getTempDir(context, null);
        if (dir == null) {
            result.error = "download: no temp dir";
            return result;
        }
        Request request = new Request.Builder()
                .url(baseUrl().addPathSegments(ROUTE_DOWNLOAD).addPathSegment(id).build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                result.error = "download failed: " + response.code() + " " + response.message();
                return result;
            }
            File file = new File(dir, "app_" + id + ".apk");
            if (SystemUtils.saveFile(response.body(), file)) {
                result.file = file;
            } else {
                result.error = "download: file not saved";
            }
        } catch (IOException e) {
            L.e(TAG, e, "download");
            result.error = "download failed: " + e.getMessage();
        }
        return result;
    }
}
