/*
 * Gson-mapped point-of-interest response whose getters read the nested device, references and
 * media objects, falling back to null, false or white when those objects are absent. Kiosk thumb
 * and color go to PoiDevice, the feature flags to References, and the project id comes from the
 * three project strings, preferring the most specific non-empty one.
 */
package de.lorletec.api.model.poi;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.model.Project;
import de.lorletec.api.model.common.BaseResponse;
import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.api.modelR8.poi.References;
import de.lorletec.api.modelR8.project.ProjectDataModel;
import de.lorletec.common.utils.Empty;

public class Poi extends BaseResponse {
    @SerializedName("title")
    public String title;
    @SerializedName("device")
    public PoiDevice device;
    public String project;
    public String sub_project;
    public String sub_sub_project;
    public References references;
    public MediaContainer media;

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }

    public String getImage() {
        if (media == null) return null;
        return media.getHeader();
    }

    /**
     * Returns the cloudinary url of the configured thumb picture of the kiosk or null
     */
    public String getKioskThumb() {
        return device == null ? null : device.getKioskThumb();
    }

    /**
     * Returns the android color set for the kiosk or white as default
     */
    public int getKioskColor() {
        return device == null ? Color.WHITE : device.getKioskColor();
    }

    public boolean isEsolutionEnabled() {
        return references == null ? false : references.isEsolutionEnabled();
    }

    public boolean isQueueEnabled() {
        return references == null ? false : references.isQueueEnabled();
    }

    /**
     * Returns the last not empty id
     */
    public String getProjectId() {
        // Example: project "A", sub_project "B", sub_sub_project empty gives "B". If all three are
        // empty, project is returned as it is, possibly null.
        if (!Empty.is(sub_sub_project)) return sub_sub_project;
        if (!Empty.is(sub_project)) return sub_project;
        return project;
    }

    /**
     * Only references is touched, so the project strings read by getProjectId keep their values. A
     * References holding p is built only when none exists, and both sub levels are cleared either
     * way.
     */
    public void setProject(Project p) {
        if (references == null) {
            references = new References();
            references.project = new ProjectDataModel(p);
        }
        references.sub_project = null;
        references.sub_sub_project = null;
    }

    public boolean isLucyEnabled() {
        return references == null ? false : references.isLucyEnabled();
    }
}
