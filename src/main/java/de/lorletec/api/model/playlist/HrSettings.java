package de.lorletec.api.model.playlist;

/**
 * settings for HR view
 */
public enum HrSettings {
    /**
     * Lower-case names; mapping from strings must match these spellings exactly.
     */
    left, fullscreen
}
