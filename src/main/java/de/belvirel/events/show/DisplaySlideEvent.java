/*
 * Event object carrying the slide to display, held in a public mutable field.
 */
package de.belvirel.events.show;

import de.belvirel.model.Slide;

public class DisplaySlideEvent {

    public Slide slide;


    public DisplaySlideEvent(Slide slide) {
        this.slide = slide;
    }
}
