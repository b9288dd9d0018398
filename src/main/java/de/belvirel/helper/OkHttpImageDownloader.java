package de.belvirel.helper;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import de.lorletec.OkHttp;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Image downloader for the Universal Image Loader that loads http(s) images through the shared
 * OkHttp client. Other schemes (file, content, assets, drawable) are handled by
 * BaseImageDownloader.
 */
public class OkHttpImageDownloader extends BaseImageDownloader {

    public OkHttpImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        Request request = new Request.Builder().url(imageUri).build();
        Response response = OkHttp.getInstance().newCall(request).execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            response.close();
            throw new IOException("Image request failed: " + response.code() + " " + imageUri);
        }
        return new ContentLengthInputStream(body.byteStream(), (int) body.contentLength());
    }
}
