package de.belvirel.model;

public enum MediaType {

    /**
     * Constant names must equal the upper-cased media_type strings sent by the server.
     */
    WEBSITE,
    VIDEO,
    VIDEO_TAGESSHAU,
    /** From E-Solution */
    VIDEO_WITH_MESSAGES,
    /** Bilder aus dem PMG */
    GLOBAL_TIMELINE_IMAGE,
    /** Videos aus dem PMG */
    GLOBAL_TIMELINE_VIDEO,
    /** Bilder ausserhalb PMG */
    IMAGE,
    UNKNOWN,
    LIVESTREAM,
    DELETED
}
