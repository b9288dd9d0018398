package de.belvirel.slideshow;

/**
 * Contract for {@link ScheduledTask} lifecycle callbacks.
 */
public interface TaskLifecycle<T extends ScheduledTask> {
    /**
     * SlideShow uses onEnd to start the next slide. onStart is empty there.
     */
    void onStart(T entry);

    void onEnd(T entry);
}
