package de.belvirel.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.belvirel.events.show.DisplaySlideEvent;
import de.belvirel.model.Slide;

/**
 * The slide show's timing as ShowController drives it: start, then pause and resume around
 * announcements, with the loop back to the first slide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideShowTest {

    public static class Shown {
        final List<Slide> slides = new ArrayList<>();

        @Subscribe
        public void onDisplaySlide(DisplaySlideEvent e) {
            slides.add(e.slide);
        }
    }

    @Test
    public void aPausedSlideKeepsItsTimeLeftInEveryRound() throws Exception {
        Shown shown = new Shown();
        EventBus.getDefault().register(shown);
        Slide slide = new Slide();
        slide.duration = 10;
        ArrayList<Slide> slides = new ArrayList<>();
        slides.add(slide);
        SlideShow show = new SlideShow();
        show.start(slides);

        // first round: shown 4 s, paused, resumed; it ends after the 6 s left
        idle(4);
        show.pause();
        show.resume(true);
        idle(6);
        assertEquals(2, shown.slides.size());

        // second round: shown 2 s, paused, resumed; 8 s are left, not 4
        idle(2);
        show.pause();
        show.resume(true);
        idle(7);
        assertEquals(2, shown.slides.size());
        idle(1);
        assertEquals(3, shown.slides.size());
        show.stop();
    }

    /** lets the show's worker thread schedule the slide's end, then moves the clock on */
    private static void idle(int seconds) throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
