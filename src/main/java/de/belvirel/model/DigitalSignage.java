package de.belvirel.model;

import java.util.List;

/**
 * Specific configurations of a project
 */
public class DigitalSignage {
    /** rgb hexcode as string without # */
    public String title_color;
    /** defined in dp */
    public int title_font_size;
    /** project messages */
    public List<Message> messages;
}
