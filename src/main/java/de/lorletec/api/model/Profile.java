/*
 * User profile with names and media. getFullName builds a display name from whichever name parts
 * are not empty.
 */
package de.lorletec.api.model;

import de.lorletec.api.model.common.BaseResponse;
import de.lorletec.api.model.common.MediaContainer;
import de.lorletec.api.modelR8.MediaSimple;
import de.lorletec.common.utils.Empty;

public class Profile extends BaseResponse {
    public String first_name;
    public String last_name;
    public String username;
    public MediaContainer media;

    /**
     * Unwraps the container's media and returns null when no container is set.
     */
    public MediaSimple getMedia() {
        if (media != null) {
            return media.getMedia();
        }
        return null;
    }

    /**
     * The checks run in order: when both names are empty it returns username, when one is empty it
     * returns the other, and otherwise it joins them with a space. For example, first name "Ann"
     * with an empty last name returns "Ann".
     */
    public String getFullName() {
        if (Empty.is(first_name) && Empty.is(last_name)) {
            return username;
        }

        if (Empty.is(first_name)) {
            return last_name;
        }

        if (Empty.is(last_name)) {
            return first_name;
        }

        return first_name + " " + last_name;
    }
}
