/*
 * Holds the query and delivery settings for an api job, built up with chainable setters. Each
 * setter assigns fields and returns the same instance. BaseJob's JobParams constructor copies
 * eventId, publishResult, page and limit from it and keeps the object, then copies its tag into
 * every event it creates. Fields are parceled one by one through JobParams$$Parcelable, while tag
 * is transient and left out.
 */
package de.lorletec.api.jobs;

import com.birbit.android.jobqueue.Job;

import org.parceler.Parcel;
import org.parceler.Transient;

/**
 * Wrapper for parameters
 *
 * It keeps fields which will be posted to event bus
 * and additional ones related to the api call.
 */
@Parcel
public class JobParams {
    public String project;
    public String subproject;
    public String id;
    public boolean publishResult;
    public boolean hasNextPage;

    /**
     * Won't be serialized
     */
    @Transient
    public Object tag = null;

    public JobParams() {

    }

    /**
     * Sets page to 1 and limit to 20; the no-arg constructor leaves both null, which parcels as
     * null markers.
     */
    public JobParams(String eventId) {
        this.eventId = eventId;
        this.page = 1;
        this.limit = 20;
    }

    public String eventId;
    public Integer page;

    public String include;
    public String select;
    public String languages;
    public String sort;
    public String exclude;

    public Integer limit;
    /**
     * Boxed types let null mean "not set", apart from false or zero, and the parcel keeps that
     * null with a marker int.
     */
    public Boolean count;
    public Boolean includeFlags;
    public Boolean detach;
    public boolean isSticky;

    public JobParams flags() {
        this.includeFlags = true;
        return this;
    }

    public JobParams include(String include) {
        this.include = include;
        return this;
    }

    public JobParams include(String include, boolean detach) {
        this.include = include;
        this.detach = detach;
        return this;
    }

    public JobParams detach(Boolean detach) {
        this.detach = detach;
        return this;
    }

    public JobParams publishResult(boolean publishResult) {
        this.publishResult = publishResult;
        return this;
    }

    public JobParams select(String select) {
        this.select = select;
        return this;
    }

    public JobParams exclude(String exclude) {
        this.exclude = exclude;
        return this;
    }

    public JobParams id(String id) {
        this.id = id;
        return this;
    }

    public JobParams sort (String sort) {
        this.sort = sort;
        return this;
    }

    public JobParams subproject(String sub) {
        this.subproject = sub;
        return this;
    }

    public JobParams project(String project) {
        this.project = project;
        return this;
    }

    public JobParams page(Integer page) {
        this.page = page;
        return this;
    }

    public JobParams limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public JobParams languages(String languages) {
        // An empty string is ignored and keeps the current value, so setting "" needs
        // allLanguages; null is still assigned and clears the field.
        if (languages != null && languages.isEmpty()) {
            return this;
        }
        this.languages = languages;
        return this;
    }

    public JobParams allLanguages() {
        // Stores an empty string directly, which languages() would refuse.
        this.languages = "";
        return this;
    }

    //job - START
    public JobParams sticky(boolean sticky){
        isSticky = sticky;
        return this;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public Job build() {
        //override this one
        return null;
    }
    //job - END

    /**
     * Requests a count
     */
    public JobParams count () {
        this.count = true;
        return this;
    }

    /**
     * Adds tag (not written to parcel)
     */
    public JobParams tag(Object tag) {
        this.tag = tag;
        return this;
    }
}
