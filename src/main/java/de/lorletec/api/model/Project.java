/*
 * Project record marked @Parcel for Parceler, with a parent reference, a name and
 * SubProjectSettings whose flags switch features on.
 */
package de.lorletec.api.model;

import de.lorletec.api.model.common.BaseResponse;
import de.lorletec.api.modelR8.project.SubProjectSettings;

import org.parceler.Parcel;

@Parcel
public class Project extends BaseResponse {
    public String parent;
    public String name;
    public SubProjectSettings settings;

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    /**
     * The name is returned as the string form, so it is null whenever name is unset.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Both enableEsolution and enableEsolutionCheckin must be true, and missing settings give
     * false.
     */
    public boolean isEsolutionEnabled() {
        if (settings == null) return false;
        return settings.enableEsolution && settings.enableEsolutionCheckin;
    }

    /**
     * Returns settings.enableLuci, or false when settings is null.
     */
    public boolean isLucyEnabled() {
        if (settings == null) return false;
        return settings.enableLuci;
    }
}
