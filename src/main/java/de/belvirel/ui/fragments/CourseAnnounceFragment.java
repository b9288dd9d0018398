/*
 * Runs a timed slideshow of the courses given to newInstance, filling the image, title,
 * description, location and other-days lines for one course at a time. Each shown slide schedules
 * a task on a single-thread executor; after the announce duration, that task advances the index
 * and posts displaySlide back to the main thread. When the index runs past the list or reaches a
 * null entry, the callback's onSuccess ends the show. On destroy, release drops the callback and
 * shuts the executor down, and the guard at the top of displaySlide then stops further slides.
 */
package de.belvirel.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;

import de.belvirel.R;
import de.belvirel.cache.MediaCache;
import de.belvirel.database.model.CourseDB;
import de.belvirel.interfaces.SimpleCallback;
import de.belvirel.ui.base.BaseFragment;
import de.lorletec.common.interfaces.ImageLoadedListener;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CourseAnnounceFragment extends BaseFragment {
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static final String TAG = "DBG.ActAnnounceFragment";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    /**
     * Index into mCourses, written by the executor task and read by displaySlide on the main
     * thread.
     */
    private int mCurrentSlide = 0;
    /**
     * Seconds each course stays on screen, read once in onCreate.
     */
    private int mSlideDuration;
    private ScheduledThreadPoolExecutor mScheduler;
    private Handler mUiHandler;

    private SimpleCallback mCallback;

    @BindView(R.id.image)
    ImageView image;
    @BindView(R.id.announce_title)
    AppCompatTextView title;
    @BindView(R.id.announce_descr)
    AppCompatTextView descr;
    @BindView(R.id.announce_location)
    AppCompatTextView location;
    @BindView(R.id.announce_next_next)
    AppCompatTextView next_next;
    @BindView(R.id.announce_other_days)
    AppCompatTextView otherDays;
    @BindView(R.id.other_days_title)
    AppCompatTextView otherDaysTitle;

    private ArrayList<CourseDB> mCourses;
    private String[] daysStr;

    @Override
    protected int getLayoutId() {
        return R.layout.course_announce;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScheduler = new ScheduledThreadPoolExecutor(1);
        daysStr = getResources().getStringArray(R.array.week_days_short);
        mSlideDuration = preferences.getAnnounceDuration();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final SpannableString text = new SpannableString("NEXT COURSE");
        // Span ends are exclusive: 0 to 4 covers "NEXT" (condensed and bold), 5 to 11 covers
        // "COURSE" (condensed light), and the space at index 4 stays unstyled.
        text.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new TypefaceSpan("sans-serif-condensed-light"), 5, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        next_next.setText(text);

        displaySlide();
    }

    private void displaySlide() {
        // Nothing to show once the fragment has been released.
        if (mScheduler == null) {
            return;
        }
        // An empty list, or an index one past the last course, ends the show; with three courses,
        // the fourth call (index 3) lands here.
        if (mCourses.size() <= 0 || mCourses.size() <= mCurrentSlide) {
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            return;
        }

        CourseDB course = mCourses.get(mCurrentSlide);
        if (course == null) {
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            return;
        }

        MediaCache.getInstance().displayImage(getActivity(),
                Cloudinary.getImageUrl(course.getCloudinary_name(), course.getCloudinary_id()),
                image, new ImageLoadedListener());
        title.setText(course.getTitle());
        descr.setText(course.getDesc());

        if (!Empty.is(course.getInstructor())) {
            location.setText(course.getLocation() + " | " + course.getInstructor());
        } else {
            location.setText(course.getLocation());
        }

        // Visibility is set on every slide, so a course without other days does not inherit the
        // heading shown for the previous one.
        if (Empty.is(course.otherDays)) {
            otherDaysTitle.setVisibility(View.GONE);
            otherDays.setVisibility(View.GONE);
        } else {
            otherDaysTitle.setVisibility(View.VISIBLE);
            otherDays.setVisibility(View.VISIBLE);

            // A LinkedHashSet keeps the days in insertion order and holds each at most once.
            LinkedHashSet<String> otherDaysStr = course.getOtherDaysStr(daysStr);
            otherDays.setText(Strings.toString(otherDaysStr, " | "));
        }

        // Advance to the next course after the slide duration
        mScheduler.schedule(() -> {
            mCurrentSlide++;

            if (mUiHandler == null) {
                mUiHandler = new Handler(Looper.getMainLooper());
            }
            mUiHandler.post(() -> displaySlide());

        }, mSlideDuration, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    private void release() {
        mCallback = null;
        mUiHandler = null;

        if (mScheduler != null) {
            // Pending slide tasks are dropped before shutdownNow interrupts any running one, and
            // nulling the field makes later displaySlide calls return at once.
            if (mScheduler.getQueue() != null) {
                mScheduler.getQueue().clear();
            }
            mScheduler.shutdownNow();
            mScheduler = null;
        }
    }

    /**
     * The courses and the callback go straight into fields, not into the arguments bundle.
     */
    public static CourseAnnounceFragment newInstance(ArrayList<CourseDB> courses, SimpleCallback callback) {
        CourseAnnounceFragment fragment = new CourseAnnounceFragment();
        fragment.mCourses = courses;
        fragment.mCallback = callback;
        return fragment;
    }

}
