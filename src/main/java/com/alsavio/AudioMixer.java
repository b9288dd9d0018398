package com.alsavio;

import com.alsavio.util.AudioSource;

import de.lorletec.common.utils.Empty;

import java.util.HashSet;

/**
 * Simple audio mixer to mute/unmute audio sources
 */
public class AudioMixer {

    /**
     * Priorities are 0, 50 and 100. Only their order matters to the mixer: a higher value takes
     * the foreground.
     */
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = PRIORITY_NORMAL + 50;
    public static final int PRIORITY_MAX = PRIORITY_HIGH + 50;

    private static final boolean DEBUG = false;
    private static final String TAG = "DBG.ExoPlayerBasicAudio";


    /** Normal playing position */
    private AudioSource foreground;
    /** Muted sources */
    private HashSet<AudioSource> background;


    /**
     * This will play the given source.<br>
     * Sources with a lower priority will be muted<br>
     * Sources with less or same priority will be muted and stored in {@link #background} list
     */
    public void play(AudioSource as) {
        // With no foreground, the newcomer takes over whatever its priority, even if a background
        // source ranks higher.
        if (foreground == null) {
            foreground = as;
            //if audio source has been bg source before
            if (background != null) {
                background.remove(as);
            }
        } else if (!foreground.equals(as)) {
            //compare priority
            int priority = as.getPriority();
            // Only a strictly higher priority displaces the foreground. A newcomer with equal
            // priority stays in the background and starts muted.
            if (foreground.getPriority() < priority) {
                //foreground has lower priority
                if (background == null) {
                    background = new HashSet<>();
                } else {
                    //if the new source has been bg source before
                    background.remove(as);
                }
                //store the original foreground to bg
                background.add(foreground);
                //we have a new foreground
                foreground = as;
            } else {
                if (background == null) {
                    background = new HashSet<>();
                }
                //foreground has the same or higher priority
                //-> just add the new source to bg
                background.add(as);
            }
        }
        updateVolumes();
    }

    /**
     * Will stop the given audio source<br>
     * If the source has been foreground before it will be stopped<br>
     * and the source with the highest priority from the background list will be activated<br>
     */
    public void stop(AudioSource as) {
        if (foreground != null && foreground.equals(as)) {
            if (Empty.is(background)) {
                foreground = null;
            } else {
                AudioSource max = null;
                // Starting at 0 with >= gives ties to the last source iterated, and HashSet
                // iteration order is unspecified.
                int pri = 0;
                for (AudioSource a : background) {
                    if (a.getPriority() >= pri) {
                        pri = a.getPriority();
                        max = a;
                    }
                }
                if (max != null) {
                    foreground = max;
                    background.remove(max);
                }
                updateVolumes();
            }
        } else if (background != null) {
            // Removing a background source leaves its volume untouched, so it stays at the 0 set
            // by the last updateVolumes().
            background.remove(as);
        }
    }

    /**
     * Will update the volume of all sources<br>
     * {@link #foreground} will have full volume<br>
     * {@link #background} will have no volume
     */
    private void updateVolumes() {
        if (foreground != null) {
            foreground.setVolume(1f);
        }
        if (background != null) {
            for (AudioSource a : background) {
                a.setVolume(0f);
            }
        }
    }
}
