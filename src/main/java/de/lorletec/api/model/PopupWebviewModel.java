/*
 * Popup web view data: a url and a top margin read from the key margin-top.
 */
package de.lorletec.api.model;

import com.google.gson.annotations.SerializedName;

public class PopupWebviewModel {

    public String url;
    @SerializedName("margin-top")
    public int margin_top;
}
