/*
 * Gson-mapped links from a point of interest to up to three project levels and its services. Each
 * feature check asks only the most specific non-null level and never falls back to a broader one.
 */
package de.lorletec.api.modelR8.poi;

import com.google.gson.annotations.SerializedName;

import de.lorletec.api.modelR8.project.ProjectDataModel;

import java.util.ArrayList;

public class References {
    @SerializedName("project")
    public ProjectDataModel project;
    @SerializedName("sub_project")
    public ProjectDataModel sub_project;
    @SerializedName("sub_sub_project")
    public ProjectDataModel sub_sub_project;
    @SerializedName("services")
    public ArrayList<PoiService> services;


    /**
     * Only the deepest non-null level decides. For example, a sub_project with queue on and a
     * sub_sub_project whose settings are null gives false. With all three levels null the result
     * is false.
     */
    public boolean isQueueEnabled() {
        if (sub_sub_project != null) {
            return sub_sub_project.isQueueEnabled();
        }
        if (sub_project != null) {
            return sub_project.isQueueEnabled();
        }
        if (project != null) {
            return project.isQueueEnabled();
        }
        return false;
    }

    public boolean isLucyEnabled() {
        if (sub_sub_project != null) {
            return sub_sub_project.isLucyEnabled();
        }
        if (sub_project != null) {
            return sub_project.isLucyEnabled();
        }
        if (project != null) {
            return project.isLucyEnabled();
        }
        return false;
    }

    /**
     * Same lookup order as the other checks; the chosen level needs both eSolution flags set.
     */
    public boolean isEsolutionEnabled() {
        if (sub_sub_project != null) {
            return sub_sub_project.isEsolutionEnabled();
        }
        if (sub_project != null) {
            return sub_project.isEsolutionEnabled();
        }
        if (project != null) {
            return project.isEsolutionEnabled();
        }
        return false;
    }
}
