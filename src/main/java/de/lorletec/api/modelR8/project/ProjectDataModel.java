/*
 * Wraps one project level's settings and answers feature checks, treating missing settings as
 * every feature off.
 */
package de.lorletec.api.modelR8.project;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.model.Project;

public class ProjectDataModel {
   @SerializedName("settings")
    public SubProjectSettings settings;


    /**
     * Copies the settings reference; a null project throws NullPointerException.
     */
    public ProjectDataModel(Project project) {
        this.settings = project.settings;
    }

    public boolean isQueueEnabled() {
        return (settings == null) ? false : settings.enableQueueFeature;
    }

    public boolean isLucyEnabled() {
        return (settings == null) ? false : settings.enableLuci;
    }

    /**
     * True only when enableEsolution and enableEsolutionCheckin are both true.
     */
    public boolean isEsolutionEnabled() {
        return (settings == null) ? false : (settings.enableEsolution && settings.enableEsolutionCheckin);
    }
}
