/*
 * Empty marker event whose type alone signals that the show should resume.
 */
package de.belvirel.events.show;

public class ResumeShowEvent {

}
