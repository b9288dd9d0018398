/*
 * Shows a slide with a video, a title and two message text views that cross-fade in turn. The
 * constructor records the orientation and, in portrait, size caps for the video from the real
 * display metrics. inflate binds the layout views through ButterKnife and applies the text sizes.
 * fillContent then sets the title, moves title and video through ConstraintLayout constraints, and
 * schedules the message tasks on a single-thread executor; onThumbLoaded sizes the video from the
 * thumbnail's shape. release must come last: it stops the executor and unbinds the views, after
 * which the view fields are null and the other methods return early or skip work.
 */
package de.belvirel.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alsavio.ExoPlayerView;
import com.alsavio.view.AspectRatioFrameLayout;

import de.belvirel.BuildConfig;
import de.belvirel.R;
import de.belvirel.model.Slide;
import de.belvirel.slideshow.MessagesTask;
import de.belvirel.slideshow.TaskLifecycle;
import de.lorletec.common.view.RoundedDrawable;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Registered as a layout-change listener on the title, so the title's auto-size range is applied
 * on the next layout pass after the size changes.
 */
public class VideoWithMessagesManager implements View.OnLayoutChangeListener {

    @BindView(R.id.message_frame)
    ConstraintLayout mMessagesFrame;
    @BindView(R.id.videoView)
    ExoPlayerView videoView;

    @BindView(R.id.title)
    AppCompatTextView mTitle;

    @BindView(R.id.description_1)
    AppCompatTextView mDescription1;
    @BindView(R.id.description_2)
    AppCompatTextView mDescription2;

    // optional views, may be missing in some layouts
    @Nullable
    @BindView(R.id.top_logo1)
    View top_logo1;
    @Nullable
    @BindView(R.id.top_logo2)
    View top_logo2;

    /**
     * Read once at construction and never updated, so a later rotation is not picked up by this
     * instance.
     */
    private boolean mOrientationHorizontal;
    /**
     * Last applied title size; it starts at 0, so the first updateTextSizes call always registers
     * the layout listener, because the size it computes is at least 8.
     */
    private int mTitleTextSize;
    /**
     * Last description size read from the settings; 0 or less means no auto-size range is set.
     */
    private int mDescriptionTextSize;

    private RoundedDrawable mBgTitle;
    private RoundedDrawable mBgMessages;

    private Slide mSlide;
    private Unbinder mUnbinder;
    /** will stop automatically when {@link #release()} is called */
    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * In milliseconds, the unit ViewPropertyAnimator.setDuration takes.
     */
    private static final int ANIMATION_DURATION = 1000;

    /**
     * Set only in portrait; in landscape both caps stay 0.
     */
    private int mMaxVideoWidth;
    private int mMaxVideoHeight;

    public VideoWithMessagesManager(Resources res, Activity act, Slide slide) {
        mSlide = slide;
        mOrientationHorizontal = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Real metrics include the system bars. Example: 1080x1920 gives a cap of 972 pixels wide
        // and 960 high.
        if(!mOrientationHorizontal) {
            Display disp = act.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            disp.getRealMetrics(metrics);
            mMaxVideoHeight = (int) (metrics.heightPixels * 0.5f);
            mMaxVideoWidth = (int) (metrics.widthPixels * 0.9f);
        }
    }

    /**
     * Inflated with a null parent, so the caller attaches the returned view; binding must happen
     * before any field below is used.
     */
    public View inflate(LayoutInflater inflater, Preferences prefs) {
        View view = inflater.inflate(R.layout.fragment_content_video_with_messages_view, null);
        mUnbinder = ButterKnife.bind(this, view);

        // Each logo is null-checked because some layouts do not have it.
        if (mSlide.mediaFromSubproject) {
            if (top_logo1 != null) {
                top_logo1.setVisibility(View.GONE);
            }
            if (top_logo2 != null) {
                top_logo2.setVisibility(View.GONE);
            }
        }

        updateTextSizes(prefs);
        return view;
    }

    /** update text sizes from the slide or the app settings */
    public void updateTextSizes(Preferences prefs) {
        // The slide's size wins and 0 on the slide means unset. Example: slide 0 and setting 5
        // gives 5, which the check below raises to 8.
        int textSize = mSlide.titleFontSize != 0 ? mSlide.titleFontSize :
                prefs.getInt(R.string.key_messages_title, 0);

        // minimum title size
        if(textSize < 8) {
            textSize = 8;
        }

        // title auto size is applied on the next layout pass
        if(mTitleTextSize != textSize) {
            mTitleTextSize = textSize;
            // The listener removes itself after one call, so it is added again on every size
            // change; the auto-size range itself is set in onLayoutChange.
            mTitle.addOnLayoutChangeListener(this);
        }

        int desc = prefs.getInt(R.string.key_messages_description, 0);
        // An unchanged description size means nothing more to do; the title work above has already
        // run.
        if(mDescriptionTextSize==desc) {
            return;
        }
        mDescriptionTextSize = desc;
        // The range runs from 90% of the size up to the size in steps of 1, in unit 0, which is
        // TypedValue.COMPLEX_UNIT_PX. Example: 30 gives 27 to 30.
        if(mDescriptionTextSize>0) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mDescription1, Math.round(mDescriptionTextSize*0.9f), mDescriptionTextSize, 1, 0);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mDescription2, Math.round(mDescriptionTextSize*0.9f), mDescriptionTextSize, 1, 0);
        }

    }

    public void fillContent() {
        // After release the bound fields are null, so nothing is filled.
        if(videoView==null) {
            return;
        }

        mTitle.setText(mSlide.title);
        // 0 means unset and keeps the layout's text color.
        if(mSlide.titleColor != 0) {
            mTitle.setTextColor(mSlide.titleColor);
        }

        // Each task carries its own start delay and time unit, used when it is scheduled below.
        ArrayList<MessagesTask> tasks = MessagesTask.getMessagesTasks(mSlide.messages, mSlide.duration);
        // With no messages, an executor left from an earlier fillContent call is stopped so its
        // pending fades do not run on this slide.
        if (tasks.isEmpty()) {
            // no messages: title on one line, video below the title
            stopExecutor();
            mMessagesFrame.setVisibility(View.GONE);

            // Constraint moves happen only in landscape and only when the FITNESS_NATION_FAMILY
            // build flag is set.
            if (mOrientationHorizontal && BuildConfig.FITNESS_NATION_FAMILY) {
                ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) mTitle.getLayoutParams();
                if (mSlide.mediaFromSubproject) {
                    // Params are rewritten and applied only when the title is not yet moved, so
                    // repeated calls do not trigger layout again.
                    if (titleParams.topToTop != R.id.top_padding) {
                        titleParams.topToTop = R.id.top_padding;
                        titleParams.startToStart = R.id.left_padding;
                        titleParams.endToEnd = R.id.right_padding;
                        mTitle.setMaxLines(1);
                        mTitle.setLayoutParams(titleParams);
                    }
                } else {
                    // Anchors the title below the first logo; topToTop is cleared with -1
                    // (ConstraintLayout.LayoutParams.UNSET) so it does not compete with the new
                    // vertical link.
                    if (titleParams.topToBottom != R.id.top_logo1) {
                        titleParams.topToBottom = R.id.top_logo1;
                        titleParams.topToTop = -1;
                        titleParams.endToEnd = R.id.right_padding;
                        mTitle.setMaxLines(1);
                        mTitle.setLayoutParams(titleParams);
                    }
                }

                // The video is re-anchored on every call: its start goes to the left padding and
                // its top below the title, and the old start-to-end and top-to-top links are
                // cleared.
                ConstraintLayout.LayoutParams videoParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                videoParams.startToStart = R.id.left_padding;
                videoParams.startToEnd = -1;

                videoParams.topToTop = -1;
                videoParams.topToBottom = R.id.title;
                videoView.setLayoutParams(videoParams);
            }

        } else {
            mMessagesFrame.setVisibility(View.VISIBLE);

            // With messages shown, only subproject media in landscape moves the title to the top.
            if (mOrientationHorizontal && mSlide.mediaFromSubproject && BuildConfig.FITNESS_NATION_FAMILY) {
                ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) mTitle.getLayoutParams();

                // The video move is nested inside this check, so both moves are skipped once the
                // title already sits under top_padding.
                if (titleParams.topToTop != R.id.top_padding) {
                    // move title to top
                    titleParams.topToTop = R.id.top_padding;
                    titleParams.startToStart = R.id.left_padding;
                    titleParams.endToEnd = R.id.right_padding;
                    mTitle.setMaxLines(1);
                    mTitle.setLayoutParams(titleParams);

                    // move video below title
                    ConstraintLayout.LayoutParams videoParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                    videoParams.topToTop = -1;
                    videoParams.topToBottom = R.id.title;

                    videoView.setLayoutParams(videoParams);
                }
            }

            // One thread runs the tasks one at a time. An executor kept from an earlier call is
            // reused, and the tasks it already holds stay queued next to the new ones.
            if(mExecutor==null) {
                mExecutor = new ScheduledThreadPoolExecutor(1);
            }
            for (MessagesTask task : tasks) {
                // The view that is GONE gets the new text and fades in while the other one fades
                // out, so the fade direction switches with each message.
                task.setLifecycleListener(new TaskLifecycle<MessagesTask>() {
                    @Override
                    public void onStart(MessagesTask task) {
                        // Null after release, once unbind has cleared the fields.
                        if(mDescription2==null) {
                            return;
                        }

                        if(mDescription2.getVisibility()==View.GONE) {
                            mDescription2.setText(task.mMessage);

                            // Alpha 0 and VISIBLE are set when the fade starts, and the old view
                            // becomes GONE only when it ends, so the next task finds the view that
                            // just faded out marked as GONE.
                            mDescription2.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if(mDescription2==null) {
                                        return;
                                    }
                                    mDescription2.setAlpha(0f);
                                    mDescription2.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if(mDescription1==null) {
                                        return;
                                    }
                                    mDescription1.setVisibility(View.GONE);
                                }
                            }).start();

                            // ViewPropertyAnimator keeps its listener between animations, so
                            // setListener(null) stops a listener from an earlier fade-in on this
                            // view from hiding the other view when this fade-out ends.
                            mDescription1.animate().alpha(0.0f).setDuration(ANIMATION_DURATION)
                                    .setListener(null).start();

                        } else {
                            // Same cross-fade as above with the two views swapping roles.
                            mDescription1.setText(task.mMessage);
                            mDescription1.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).
                                    setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            if(mDescription1==null) {
                                                return;
                                            }
                                            mDescription1.setAlpha(0f);
                                            mDescription1.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            if(mDescription2==null) {
                                                return;
                                            }
                                            mDescription2.setVisibility(View.GONE);
                                        }
                                    }).start();

                            mDescription2.animate().alpha(0.0f).setDuration(ANIMATION_DURATION)
                                    .setListener(null).start();
                        }
                    }

                    @Override
                    public void onEnd(MessagesTask task) {

                    }
                });
                // Each task runs once after its own start delay.
                mExecutor.schedule(task, task.getStartAt(), task.getUnit());
            }
        }
    }

    /** will unbind views and stop messages executor */
    public void release() {
        // Stopped first so no further tasks start while the views are cleared.
        stopExecutor();
        if(mBgTitle!=null) {
            mBgTitle.recycle();
            mBgTitle = null;
        }

        if(mBgMessages!=null) {
            mBgMessages.recycle();
            mBgMessages = null;
        }

        // A null videoView means the views are already unbound, and then mTitle is null as well.
        if(videoView !=null) {
            videoView.removeOnLayoutChangeListener(this);
            mTitle.removeOnLayoutChangeListener(this);
        }

        // Setting the unbinder to null makes a second release skip unbind, which throws if the
        // bindings are already cleared.
        if(mUnbinder!=null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    private void stopExecutor() {
        if (mExecutor != null) {
            // Pending tasks are dropped before shutdownNow interrupts a running one; the null
            // field lets the next fillContent create a fresh executor.
            if(mExecutor.getQueue()!=null) {
                mExecutor.getQueue().clear();
            }
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public void onThumbLoaded(Bitmap loadedImage) {
        if(videoView ==null || loadedImage==null) {
            return;
        }

        // A thumbnail taller than it is wide counts as portrait; a square one takes the landscape
        // branch.
        if(loadedImage.getHeight()> loadedImage.getWidth()) {
            // thumb is portrait format
            if(mOrientationHorizontal) {
                // landscape orientation -> fit video
                videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            } else {
                // portrait orientation -> limit video height
                ConstraintLayout.LayoutParams videoParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                // Example: a 1200-pixel-high thumbnail on a 1920-pixel-high screen gets min(1200,
                // 960) = 960.
                videoParams.height = Math.min(loadedImage.getHeight(), mMaxVideoHeight);
                videoView.setLayoutParams(videoParams);
            }
        } else {
            // thumb is landscape
            ConstraintLayout.LayoutParams videoParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
            // Landscape thumbnails take the full width cap from the constructor.
            videoParams.width = mMaxVideoWidth;
            videoView.setLayoutParams(videoParams);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(v ==null || mTitle ==null) {
            return;
        }

        // Removed on the first call, so the setup below runs once for each size change made in
        // updateTextSizes.
        v.removeOnLayoutChangeListener(this);
        if(v == mTitle) {
            // Same 90%-to-full range as the descriptions. Example: size 8 gives round(7.2) = 7 up
            // to 8, in steps of 1 pixel.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mTitle, Math.round(mTitleTextSize *0.9f), mTitleTextSize, 1, 0);
            // request a layout once the new auto size configuration is set
            mTitle.post(() -> {
                // The posted lambda can run after release, when mTitle is null.
                if(mTitle ==null) {
                    return;
                }
                mTitle.requestLayout();
            });
        }
    }
}
