/*
 * Gson-mapped holder whose code is read from the key held in KEY.
 */
package de.lorletec.api.modelR8;

import com.google.gson.annotations.SerializedName;

public class QrCode {
    public static final String KEY = "QRCode";

    @SerializedName(KEY)
    public String code;
}
