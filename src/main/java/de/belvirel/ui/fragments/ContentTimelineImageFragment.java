/*
 * Shows a timeline post as a full-size image with author, likes, comments and a description that
 * scrolls by itself when it is too long. onCreateView binds the views, scales fonts from one
 * screen dimension and starts loadContent right away. MediaCache draws the image into the
 * background view; once the bitmap arrives, updateContentVisibility either hides the image views
 * or, when the image does not fill the screen's orientation, adds a blurred layer with a sharp
 * foreground copy. mSmoothScroller holds the scroll loop and also acts as its stop flag, cleared
 * in release.
 */
package de.belvirel.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.belvirel.R;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.MediaCacheContent;
import de.belvirel.helper.AutosizeText;
import de.belvirel.ui.base.BaseActivity;
import de.belvirel.ui.base.ContentFragmentBase;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

public class ContentTimelineImageFragment extends ContentFragmentBase {

    private static final boolean DEBUG = false;
    public static final String TAG = "DBG.TimelineImageFr";


    @BindView(R.id.root)
    ViewGroup root;
    @BindView(R.id.image_bg)
    ImageView image_bg;
    @BindView(R.id.image_foreground)
    ImageView image_foreground;
    @BindView(R.id.description)
    TextView description;
    @BindView(R.id.likes)
    TextView likes;
    @BindView(R.id.comments)
    TextView comments;
    @BindView(R.id.authorName)
    TextView authorName;
    @BindView(R.id.authorAvatar)
    ImageView authorAvatar;
    @BindView(R.id.description_scroll)
    ScrollView descriptionScroll;
    @BindView(R.id.content_frame)
    ViewGroup content_frame;
    @BindView(R.id.image_blur)
    BlurView image_blur;

    private boolean mOrientationHorizontal;
    /**
     * Bitmap from the cache callback, used for the aspect ratio and the foreground copy.
     */
    private Bitmap mLoadedImage;

    private static final int FONT_SIZE_PERCENT_AUTHOR_HORIZONTAL = 26;
    private static final float FONT_SIZE_PERCENT_COMMENTS_HORIZONTAL = 22f;
    private static final int FONT_SIZE_PERCENT_DESCR_HORIZONTAL = 28;
    /**
     * Starts one downward scroll animation; null tells every pending step of the loop to stop.
     */
    private Runnable mSmoothScroller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedState) {
        View v = inflater.inflate(R.layout.fragment_content_timeline_image_view_new, null);
        unbinder = ButterKnife.bind(this, v);
        binded = true;

        mOrientationHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        updateSizeParams();

        // Content loads as soon as the views are bound, before the view is returned.
        loadContent();

        return v;
    }


    private void updateSizeParams() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) return;
        BaseActivity a = (BaseActivity) fragmentActivity;

        // Landscape takes the screen height as the font base, portrait the screen width.
        float longScreenParam = mOrientationHorizontal ? a.mScreenHeight : a.mScreenWidth;

        //update fonts in labels
        AutosizeText autosizeText = new AutosizeText();
        autosizeText.parentWidthPx = longScreenParam;

        // Each constant is divided by 7, e.g. 26/7 ≈ 3.71 for the author, 28/7 = 4 for the
        // description, 22/7 ≈ 3.14 for likes and comments.
        autosizeText.setFontSize(FONT_SIZE_PERCENT_AUTHOR_HORIZONTAL / 7f, authorName);
        autosizeText.setFontSize(FONT_SIZE_PERCENT_DESCR_HORIZONTAL / 7f, description);
        autosizeText.setFontSize(FONT_SIZE_PERCENT_COMMENTS_HORIZONTAL / 7f, comments, likes);
    }

    private void updateContentVisibility(){
        if(Empty.is(slide.url)) return;

        float imageRatio = 0;
        // A missing or recycled bitmap hides every image view.
        if(mLoadedImage != null && !mLoadedImage.isRecycled()){
            imageRatio = (float) mLoadedImage.getWidth() / (float) mLoadedImage.getHeight();

        }else{
            hideContent();
            return;
        }

        // blurred background only when the image doesn't fill the screen
        if(mOrientationHorizontal) {
            if(!(imageRatio > 1.2)) {
                applyBlur();
            }
        }
        else {
            if(!(imageRatio < 0.8)) {
                applyBlur();
            }
        }
    }

    private void applyBlur() {
        image_blur.setVisibility(View.VISIBLE);
        image_foreground.setVisibility(View.VISIBLE);

        // The BlurView blurs the content of root behind it with radius 8 and redraws
        // automatically.
        image_blur.setupWith(root)
            .setBlurAlgorithm(new RenderScriptBlur(getContext()))
            .setBlurRadius(8f)
            .setBlurAutoUpdate(true);

        // The same bitmap shown sharp in front of the blurred background.
        image_foreground.setImageDrawable(new BitmapDrawable(getResources(), mLoadedImage));

    }

    private void hideContent() {
        image_foreground.setVisibility(View.GONE);
        image_bg.setVisibility(View.GONE);
        image_blur.setVisibility(View.GONE);
    }


    @Override
    public void loadContent() {
        if (getActivity() == null) {
            release();
            return;
        }

        displayText();
        // No media URL: the image views are hidden and the slide is reported visible at once.
        if (Empty.is(slide.url)) {

            hideContent();

            if (mCallback != null) mCallback.onContentVisible();
        } else {
            displayImage();
        }
    }

    private void displayImage() {
        // A null bitmap is reported as not available, and updateContentVisibility hides the image
        // views.
        content = new MediaCacheContent(this, slide.url, image_bg, null, null) {
            @Override
            public void onContentDisplayed(Bitmap bitmap) {
                mLoadedImage = bitmap;

                updateContentVisibility();

                if (mCallback != null) {
                    if (bitmap != null) {
                        mCallback.onContentVisible();
                    } else {
                        mCallback.onContentNotAvailable(ContentTimelineImageFragment.this.slide.url);
                    }
                }
            }
        };

        MediaCache.getInstance().displayImage(content);
    }

    private void displayText() {
        description.setText(slide.description);

        // scroll a too long description down and back up in a loop
        description.post(() -> {
            if(mStopped) return;

            int deltaY = description.getHeight() - descriptionScroll.getHeight();
            if(deltaY <= 0) return;

            ValueAnimator va = ValueAnimator.ofInt(0, deltaY);

            va.setInterpolator(new LinearInterpolator());
            // 10 ms per pixel, e.g. 300 px of overflow takes 3 s.
            va.setDuration((long) deltaY * 10);

            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the bottom it waits 2 s, scrolls smoothly to the top, waits 1 s and runs
                    // the animator again, looping; each step first checks mSmoothScroller.
                    descriptionScroll.postDelayed(() -> {
                        if(mSmoothScroller == null) return;

                        descriptionScroll.smoothScrollTo(0, 0);

                        descriptionScroll.postDelayed(() -> {
                            if(mSmoothScroller == null) return;

                            mSmoothScroller.run();
                        }, 1000);
                    }, 2000);
                }
            });
            va.addUpdateListener(animation -> {
                // Cancels a running pass once release has cleared mSmoothScroller.
                if(mSmoothScroller == null){
                    animation.cancel();
                    return;
                }

                int currentY = (int) animation.getAnimatedValue();
                descriptionScroll.scrollTo(0, currentY);
            });
            mSmoothScroller = va::start;
            // The first pass starts after 1 s.
            descriptionScroll.postDelayed(() -> {
                if(mSmoothScroller == null) return;

                mSmoothScroller.run();
            }, 1000);
        });

        likes.setText(String.format("%s %s", slide.likes, getString(R.string.likes)));
        comments.setText(String.format("%s %s", slide.comments, getString(R.string.comments)));

        authorName.setText(slide.authorName);

        MediaCache.getInstance().displayImage(new MediaCacheContent(this, Cloudinary.getImageUrl(slide.authorAvatar), authorAvatar, null, null));
    }


    @Override
    public void release() {
        super.release();

        if (mLoadedImage != null) {
            mLoadedImage = null;
        }
        if(mSmoothScroller != null){
            // Clearing the runnable stops the scroll loop at its next check.
            mSmoothScroller = null;
        }
    }


}
