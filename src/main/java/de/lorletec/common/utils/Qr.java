package de.lorletec.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Qr {

    private static final String TAG = "DBG.Qr";

    /**
     * Decodes a QR code image sent as Base64, either bare or as a data URI
     * ("data:image/png;base64,...").
     *
     * @return the bitmap, or null when the text is no Base64 image
     */
    public static Bitmap getQrFromBase64(String base64) {
        if (Empty.is(base64)) {
            return null;
        }
        int comma = base64.indexOf(',');
        String data = base64.startsWith("data:") && comma >= 0 ? base64.substring(comma + 1) : base64;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            L.e(TAG, e, "getQrFromBase64");
            return null;
        }
    }
}
