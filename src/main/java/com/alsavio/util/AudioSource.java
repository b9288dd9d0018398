/*
 * Declares what an audio source exposes: a title, a priority and a volume setter.
 */
package com.alsavio.util;

public interface AudioSource {
    String getTitle();

    int getPriority();

    void setVolume(float volume);
}
