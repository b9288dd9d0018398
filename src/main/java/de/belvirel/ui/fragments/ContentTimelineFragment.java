/*
 * Shows one timeline post: author, description, like/comment/share counts, creation time, and
 * either an image or a video with a preview thumbnail. onCreate decides from the slide type
 * whether it is a video and, for videos, subscribes to pause, resume and connection events.
 * onCreateView picks the layout from that flag and sizes fonts and margins from the activity's
 * screen size. loadContent fills the text and asks MediaCache for the image or thumbnail; when the
 * bitmap arrives, updateContentSize adapts the image constraints and, for videos, waits for the
 * resized preview before playing a Cloudinary video of matching size.
 */
package de.belvirel.ui.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsavio.AudioMixer;
import com.alsavio.ExoPlayerView;
import com.alsavio.util.PlayerUiCallback;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.background.BackgroundManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.MediaCacheContent;
import de.belvirel.events.ConnectionResumedEvent;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.belvirel.helper.AutosizeText;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.jobs.UpdateVideoCacheJob;
import de.belvirel.model.MediaType;
import de.belvirel.ui.base.BaseActivity;
import de.belvirel.ui.base.ContentFragmentBase;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.L;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentTimelineFragment extends ContentFragmentBase {

  private static final boolean DEBUG = false;
  public static final String TAG = "DBG.ActFragmentTimeline";

  @BindView(R.id.description)
  TextView description;

  @BindView(R.id.likes)
  TextView likes;

  @BindView(R.id.comments)
  TextView comments;

  @BindView(R.id.shares)
  TextView shares;

  @BindView(R.id.authorName)
  TextView authorName;

  @BindView(R.id.created)
  TextView created;

  @BindView(R.id.authorAvatar)
  ImageView authorAvatar;

  @Nullable
  @BindView(R.id.video)
  ExoPlayerView videoView;

  @BindView(R.id.image)
  ImageView imageView;

  @BindView(R.id.content_frame)
  ViewGroup content_frame;

  /**
   * Set from the current configuration in onCreateView; selects the landscape or portrait rules
   * for sizing and image constraints.
   */
  private boolean mOrientationHorizontal;
  /**
   * Size of the loaded bitmap, later clamped to the preview view's size in displayVideoEnd and
   * then handed to the video cache job.
   */
  private int contentWidth, contentHeight;
  private int contentMinWidth, contentMinHeight;
  /**
   * These stay 0 until updateSizeParams runs with an activity; updateContentSize does nothing
   * while contentMaxWidth is 0.
   */
  private int contentMaxWidth, contentMaxHeight;
  @Nullable
  private Handler mUiHandler;
  /**
   * Built in displayVideoEnd, so it is non-empty only once playback was requested; onDestroyView
   * uses that to decide on the cache job.
   */
  private String mVideoUrl;
  @Nullable
  private View.OnLayoutChangeListener mLayoutListener;

  private Bitmap mLoadedImage;
  /**
   * True once the media, or its absence, has been handled; updateContentSize waits for it.
   */
  private boolean contentLoaded;

  // minimal content size as percent from parent layout (content_frame)
  private static final float MIN_CONTENT_SIZE_PERCENT = 0.35f;
  // maximal content size as percent from parent layout (content_frame)
  private static final float MAX_CONTENT_SIZE_PERCENT = 0.5f;
  private static final float MARGIN_LEFT_RIGHT_PERCENT = 0.05f;
  private static final float MARGIN_LEFT_RIGHT_PERCENT_DESCR = 0.0333333333f;


  private static final int FONT_SIZE_PERCENT_DESCR_HORIZONTAL = 6;
  private static final int FONT_SIZE_PERCENT_COMMENTS_HORIZONTAL = 5;
  private static final float FONT_SIZE_PERCENT_DATE = 2.5f;
  private static final int FONT_SIZE_PERCENT_DATE_HORIZONTAL = 4;
  private static final int FONT_SIZE_PERCENT_COMMENTS = 3;
  private static final int FONT_SIZE_PERCENT_DESCR = 4;
  private boolean mIsVideo;
  /**
   * Reported by the player's onCacheResult; when true, a resumed connection does not reload the
   * content.
   */
  private boolean displayingFromCache;
  /**
   * Event subscriber created and registered only for video slides, unregistered in release.
   */
  private Object object;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedState) {
    View v;

    // mIsVideo is set in onCreate, which runs before this, so video slides get the layout with the
    // player view; videoView is an optional binding and can stay null.
    if(mIsVideo){
      v = inflater.inflate(R.layout.fragment_content_timeline_view, null);
    }else{
      v = inflater.inflate(R.layout.fragment_content_timeline_image_view, null);
    }

    unbinder = ButterKnife.bind(this, v);
    binded = true;

    mOrientationHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // Runs after binding because it changes fonts and layout params of the bound views.
    updateSizeParams();
    return v;
  }

  private void updateSizeParams() {
    FragmentActivity fragmentActivity = getActivity();
    if(fragmentActivity == null) return;
    BaseActivity a = (BaseActivity) fragmentActivity;

    int height = a.mScreenHeight;
    int width = a.mScreenWidth;

    // avatar size, also taken off the screen width
    int avatarSize = (int) (width * 0.1f);
    int parentWidth = width - avatarSize;
    int parentHeight = height - (int) (height * 0.2f);

      //landscape
      if(mOrientationHorizontal) {
        // Landscape example with 1920x1080: long side 1728 - 0.083333336 * 864 = 1656, max width
        // 828, min width 579, max height (int) 777.6 = 777.
        float shortScreenParam = parentHeight;
        float longScreenParam = (int) (parentWidth - 0.083333336f * shortScreenParam);
        contentMaxWidth = (int) (MAX_CONTENT_SIZE_PERCENT * longScreenParam);
        contentMinWidth = (int) (longScreenParam * MIN_CONTENT_SIZE_PERCENT);
        contentMaxHeight = (int) (shortScreenParam - 0.1f * shortScreenParam);
      }
      //portrait
      else{
        // Portrait swaps the roles: the reduced width is the short side and the limits apply to
        // height, with max width at 90% of the width.
        float shortScreenParam = parentWidth;
        float longScreenParam = (int) (parentHeight - 0.083333336f * shortScreenParam);
        contentMaxHeight = (int) (MAX_CONTENT_SIZE_PERCENT * longScreenParam);
        contentMinHeight = (int) (longScreenParam * MIN_CONTENT_SIZE_PERCENT);
        contentMaxWidth = (int) (shortScreenParam - 0.1f * shortScreenParam);
      }

    //update fonts in labels
    AutosizeText autosizeText = new AutosizeText();

    if(mOrientationHorizontal){
      // In landscape the font base is the reduced height, in portrait the reduced width;
      // AutosizeText scales each constant against this base.
      autosizeText.parentWidthPx = parentHeight;
      autosizeText.setFontSize(FONT_SIZE_PERCENT_DESCR_HORIZONTAL, description);
      autosizeText.setFontSize(FONT_SIZE_PERCENT_COMMENTS_HORIZONTAL,comments, shares, likes, authorName);
      autosizeText.setFontSize(FONT_SIZE_PERCENT_DATE_HORIZONTAL, created);

    }else {
      autosizeText.parentWidthPx = parentWidth;
      autosizeText.setFontSize(FONT_SIZE_PERCENT_DESCR, description);
      autosizeText.setFontSize(FONT_SIZE_PERCENT_COMMENTS, comments, shares, likes, authorName);
      autosizeText.setFontSize(FONT_SIZE_PERCENT_DATE, created);
    }


    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) authorAvatar.getLayoutParams();
    ConstraintLayout.LayoutParams lpDescr = (ConstraintLayout.LayoutParams) description.getLayoutParams();

    // Landscape sets both left and top description margin from the height; portrait sets only the
    // top margin and makes the avatar a square of avatarSize.
    if(mOrientationHorizontal) {
      lpDescr.leftMargin = lpDescr.topMargin = (int) (parentHeight * MARGIN_LEFT_RIGHT_PERCENT);
    }else {
      int descrMargin = (int) (parentWidth * MARGIN_LEFT_RIGHT_PERCENT_DESCR);
      lpDescr.topMargin = descrMargin;
      lp.width = avatarSize;
      lp.height = lp.width;
      authorAvatar.setLayoutParams(lp);
    }
    description.setLayoutParams(lpDescr);

    // Reapplies image constraints in case a bitmap was already loaded before the sizes were known.
    updateContentSize();
  }

  private void updateContentSize() {
    // Needs both the size limits and a finished load; either caller, the size update or the bitmap
    // callback, may come first, and the later one completes the work.
    if(contentMaxWidth == 0 || !contentLoaded) return;

    if(imageView == null) return;

    if(Empty.is(slide.url) || imageView.getVisibility() == View.GONE) return;

    ConstraintLayout.LayoutParams lpImage;

    // A missing or recycled bitmap hides the image view instead of sizing it.
    if(mLoadedImage != null && !mLoadedImage.isRecycled()){
      contentWidth = mLoadedImage.getWidth();
      contentHeight = mLoadedImage.getHeight();
    }else{
      imageView.setVisibility(View.GONE);
      return;
    }

    float imageRatio = (float)contentWidth / (float)contentHeight;

    //landscape
    if (mOrientationHorizontal){
      lpImage = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();

      //show content without wasting place
      if(imageRatio > 1.2) {
        lpImage = getConstraintDefaultWidth(lpImage, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT);
      }else {
        lpImage = getConstraintDefaultWidth(lpImage, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_WRAP);
      }
    }
    else {
      lpImage = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();

      //show content without wasting place
      if(imageRatio < 0.8) {
        lpImage = getConstraintDefaultHeight(lpImage, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT);
      }else {
        if(lpImage.height != ConstraintLayout.LayoutParams.WRAP_CONTENT) {
          lpImage.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        }else{
          lpImage = null;
        }
      }
    }

    // Drops a listener left from an earlier call so the video is not started twice.
    if(mIsVideo && mLayoutListener != null) {
      imageView.removeOnLayoutChangeListener(mLayoutListener);
      mLayoutListener = null;
    }
    // A non-null lpImage means new layout params will be applied and the preview will be laid out
    // again, so playback waits for that size.
    if(mIsVideo && lpImage != null) {
      // start the video once the preview image got its final size
      mLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
          final int width = right - left;
          final int height = bottom - top;

          // Ignores zero-size passes and passes where the size did not change, waiting for the
          // actual resize.
          if ((width == 0 || height == 0) || (width == oldRight - oldLeft && height == oldBottom - oldTop)) {
            return;
          }

          // Removes itself before starting playback so the video starts only once.
          imageView.removeOnLayoutChangeListener(this);
          displayVideoEnd();
        }
      };
      imageView.addOnLayoutChangeListener(mLayoutListener);
    }

    // With nothing to apply no new layout pass is expected, so the video starts right away.
    if(lpImage != null) imageView.setLayoutParams(lpImage);
    else if(mIsVideo){
      displayVideoEnd();
    }
  }

  /**
   * Asks Cloudinary for a video no larger than the preview currently is, e.g. a 1280x720 thumbnail
   * shown at 640x360 requests 640x360, and plays it; the clamped size is also what onDestroyView
   * passes to the cache job.
   */
  private void displayVideoEnd() {
    if(videoView == null) return;


      contentWidth = Math.min(imageView.getWidth(), contentWidth);
      contentHeight = Math.min(imageView.getHeight(), contentHeight);


    mVideoUrl = Cloudinary.getVideoUrl(contentWidth, contentHeight, slide.cloudinaryId);

    videoView.play(mVideoUrl);
  }

  /**
   * Sets the MATCH_CONSTRAINT default height mode and returns the params, or null when it already
   * had that mode so callers skip setLayoutParams.
   */
  private ConstraintLayout.LayoutParams getConstraintDefaultHeight(ConstraintLayout.LayoutParams lp, int height){
    if(lp.matchConstraintDefaultHeight != height) {
      lp.matchConstraintDefaultHeight = height;
      return lp;
    }
    return null;
  }

  /**
   * Width counterpart of getConstraintDefaultHeight, with the same null result when nothing
   * changes.
   */
  private ConstraintLayout.LayoutParams getConstraintDefaultWidth(ConstraintLayout.LayoutParams lp, int width){
    if(lp.matchConstraintDefaultWidth != width) {
      lp.matchConstraintDefaultWidth = width;
      return lp;
    }
    return null;
  }

  @Override
  public void onCreate(@Nullable Bundle state) {
    super.onCreate(state);

    // Must run before onCreateView, which chooses the layout from mIsVideo.
    if(slide.type == MediaType.GLOBAL_TIMELINE_VIDEO){
      mIsVideo = true;

      // MAIN_ORDERED delivers these handlers queued on the main thread, so they can touch the
      // player view.
      object = new Object(){

        @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
        public void onPauseShowEvent(final PauseShowEvent event) {
          if(videoView != null) videoView.pause();
        }

        @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
        public void onConnectionResumedEvent(final ConnectionResumedEvent event) {
          // Content played from cache needs no reload when the network returns; otherwise
          // loadContent restarts thumbnail and video.
          if(displayingFromCache) return;

          loadContent();
        }

        @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
        public void onResumeShowEvent(final ResumeShowEvent event) {
          if(videoView != null) videoView.resume();
        }
      };
      EventBus.getDefault().register(object);

    }else{
      mIsVideo = false;
    }

  }

  @Override
  public void loadContent() {
    // Without an activity the fragment frees its resources instead of loading.
    if(getActivity() == null){
      release();
      return;
    }

    // displayText assigns content for the avatar; the image or thumbnail load below then replaces
    // that reference.
    displayText();

    // No media URL: media views are hidden, the load counts as done and the callback reports the
    // slide as visible at once.
    if(Empty.is(slide.url)){
      contentLoaded = true;

      imageView.setVisibility(View.GONE);
      if(videoView != null) videoView.setVisibility(View.GONE);

      if(mCallback != null) mCallback.onContentVisible();

    }else{
      imageView.setVisibility(View.VISIBLE);
      if(mIsVideo){
        displayVideo();
      }else{
        displayImage();
      }
    }


  }

  private void displayImage() {
    if(videoView != null)videoView.setVisibility(View.GONE);

    // A null bitmap is reported as not available for the slide URL, and updateContentSize then
    // hides the image view.
    content = new MediaCacheContent(this, slide.url, imageView, null, null){
      @Override
      public void onContentDisplayed(Bitmap bitmap){
        contentLoaded = true;
        mLoadedImage = bitmap;

        updateContentSize();

        if(mCallback != null) {
          if (bitmap != null) {
            mCallback.onContentVisible();
          } else {
            mCallback.onContentNotAvailable(ContentTimelineFragment.this.slide.url);
          }
        }
      }
    };

    MediaCache.getInstance().displayImage(content);
  }

  private void displayVideo() {
    if(videoView == null) return;

    // mUiHandler doubles as a one-time guard: the player is configured only on the first call
    // after creation or release, while later calls only reload the thumbnail.
    if (mUiHandler == null) {
      mUiHandler = new Handler(Looper.getMainLooper());

      // Muted takes precedence; foreground sound gets the maximum mixer priority, otherwise normal
      // priority.
      if(slide.soundMuted) {
        videoView.setVolume(0);
      }else if(slide.soundForeground){
        videoView.setAudioMixer(BackgroundManager.getInstance().mAudioMixer, AudioMixer.PRIORITY_MAX);
      }else{
        videoView.setAudioMixer(BackgroundManager.getInstance().mAudioMixer, AudioMixer.PRIORITY_NORMAL);
      }

      videoView.setMediaCache(MediaCache.getInstance());
      videoView.setUiCallback(new PlayerUiCallback() {
        @Override
        public void onCacheResult(boolean fromCache) {
          displayingFromCache = fromCache;
        }

        @Override
        public void onContentNotAvailable(String url, @Nullable PlaybackException error) {
          L.e(TAG, error, "onContentNotAvailable url: " + url);
          // Only source errors while WiFi is unavailable are handled: a cached URL is retried,
          // otherwise the callback reports it; other errors are only logged.
          boolean connection = error instanceof ExoPlaybackException && ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE;
          if(connection && !NetworkUtil.isWiFiAvailable(getContext())){
            if(MediaCache.getInstance().contains(url)){
              videoView.retryStart();
            }else if(mCallback != null){
              mCallback.onContentNotAvailable(url);
            }
          }
        }
      });

      videoView.setRepeatMode(Player.REPEAT_MODE_OFF);

      videoView.setStateListener((isFocused, playbackState)  -> {
        if(isFocused) {
          if (playbackState == Player.STATE_READY) {
            // INVISIBLE rather than GONE keeps the preview's space, so the layout sizes around the
            // video stay the same.
            imageView.setVisibility(View.INVISIBLE);
          }
          if (playbackState == Player.STATE_ENDED) {
            // With repeat off, the ended video is seeked back to its start.
            videoView.seekTo(0, 0);
          }
        }
      });
    }

    // The thumbnail is the preview in imageView; its bitmap size drives the requested video size
    // via updateContentSize.
    content = new MediaCacheContent(this, slide.thumb, imageView, null, null){
      @Override
      public void onContentDisplayed(Bitmap bitmap){
        contentLoaded = true;
        mLoadedImage = bitmap;

        updateContentSize();

        if(mCallback != null) {
          if (bitmap != null) {
            mCallback.onContentVisible();
          } else {
            mCallback.onContentNotAvailable(ContentTimelineFragment.this.slide.url);
          }
        }
      }
    };
    MediaCache.getInstance().displayImage(content);
  }

  private void displayText() {
    description.setText(slide.description);

    likes.setText("" + slide.likes);
    comments.setText(String.format("%s %s", slide.comments, getString(R.string.comments)));
    shares.setText(String.format("%s %s", slide.shares, getString(R.string.shares)));

    authorName.setText(slide.authorName);

    if(slide.created != null){
      // Relative time with minute resolution; without a date the label is hidden.
      created.setText(DateUtils.getRelativeTimeSpanString(slide.created.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }else{
      created.setVisibility(View.GONE);
    }

    content = new MediaCacheContent(this, Cloudinary.getImageUrl(slide.authorAvatar), authorAvatar, null, null);
    MediaCache.getInstance().displayImage(content);

  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    loadContent();
  }

  @Override
  public void release() {
    super.release();

    if(mUiHandler != null){
      // Drops pending callbacks before clearing the handler; clearing it also lets displayVideo
      // configure the player again.
      mUiHandler.removeCallbacksAndMessages(null);
      mUiHandler = null;
    }

    if(videoView != null) {
      videoView.release();
      // Cleared so the null-guarded pause, resume and event handlers skip the released player.
      videoView = null;
    }

    if(object != null){
      EventBus.getDefault().unregister(object);
      object = null;
    }


    if(mLoadedImage != null) {
      mLoadedImage = null;
    }
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Only when displayVideoEnd built a URL; the job gets the last requested size, the URL and the
    // media id.
    if(mIsVideo && !Empty.is(mVideoUrl)) {
      DigitalSignageApp.getJobManager().addJobInBackground(new UpdateVideoCacheJob(contentWidth, contentHeight, mVideoUrl, slide.mediaId));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if(videoView != null) videoView.pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if(videoView != null) videoView.resume();
  }
}
