/*
 * Gson-mapped list of MediaSimple entries read from the cloudinary key.
 */
package de.lorletec.api.modelR8.news;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.modelR8.MediaSimple;

import java.util.ArrayList;

public class DescVideos {
    @SerializedName("cloudinary")
    public ArrayList<MediaSimple> cloudinary;
}
