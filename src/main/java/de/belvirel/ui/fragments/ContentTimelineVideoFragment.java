/*
 * Shows a timeline slide that holds a video: the author, description and like and comment counts,
 * and a video player sized from the slide's thumbnail. onCreateView binds the views and calls
 * loadContent, which fills in the text, configures the player once and then loads the thumbnail
 * through MediaCache. When the thumbnail arrives, updateContentVisibility picks the resize mode or
 * a blurred backdrop from the aspect ratios and starts playback with a Cloudinary URL sized to
 * fit. An EventBus subscriber created in onCreate pauses, resumes or reloads on app-wide events,
 * and release tears down the player, the handler and that subscription.
 */
package de.belvirel.ui.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsavio.AudioMixer;
import com.alsavio.ExoPlayerView;
import com.alsavio.util.PlayerUiCallback;
import com.alsavio.view.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.background.BackgroundManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.MediaCacheContent;
import de.belvirel.cache.MediaCacheContentBitmap;
import de.belvirel.events.ConnectionResumedEvent;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.belvirel.helper.AutosizeText;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.jobs.UpdateVideoCacheJob;
import de.belvirel.ui.base.BaseActivity;
import de.belvirel.ui.base.ContentFragmentBase;
import de.lorletec.common.utils.Cloudinary;
import de.lorletec.common.utils.Empty;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentTimelineVideoFragment extends ContentFragmentBase {

	public static final String TAG = "DBG.ActFragmentTimeline";
	private static final boolean DEBUG = false;
	/**
	 * Anonymous EventBus subscriber built in onCreate. It is kept here so release() can unregister
	 * the exact same instance.
	 */
	private Object object;
	@BindView(R.id.root)
	ViewGroup root;
	@BindView(R.id.video)
	ExoPlayerView videoView;
	@BindView(R.id.image_bg)
	ImageView image_bg;
	@BindView(R.id.image_blur)
	BlurView image_blur;
	@BindView(R.id.authorAvatar)
	ImageView authorAvatar;
	@BindView(R.id.authorName)
	TextView authorName;
	@BindView(R.id.content_frame)
	ViewGroup content_frame;
	@BindView(R.id.description)
	TextView description;
	@BindView(R.id.likes)
	TextView likes;
	@BindView(R.id.comments)
	TextView comments;
	/**
	 * Stays null until displayVideo has configured the player once. It is reset in release().
	 */
	private Handler mUiHandler;
	private Bitmap mLoadedImage;
	private String mVideoUrl;
	/**
	 * Reported by the player UI callback. While the video comes from the cache, a
	 * ConnectionResumedEvent does not trigger a reload.
	 */
	private boolean displayingFromCache;
	private boolean mOrientationHorizontal;
	/**
	 * Thumbnail size, then clamped by displayVideoEnd to the backdrop view's size. The clamped
	 * value sizes the Cloudinary request and the background cache job in onDestroyView.
	 */
	private int contentWidth;
	private int contentHeight;
	private static final int FONT_SIZE_PERCENT_COMMENTS = 3;
	private static final int FONT_SIZE_PERCENT_DESCR = 4;
	private static final int FONT_SIZE_PERCENT_COMMENTS_HORIZONTAL = 4;
	private static final int FONT_SIZE_PERCENT_DESCR_HORIZONTAL = 5;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_content_timeline_video_view_new, null);
		unbinder = ButterKnife.bind(this, inflate);
		binded = true;
		// The orientation must be known before updateSizeParams and loadContent, because both text
		// sizing and the resize decision branch on it.
		mOrientationHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		updateSizeParams();
		loadContent();
		return inflate;
	}

	private void updateSizeParams() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// The reference size for AutosizeText is the screen height in landscape and the screen
		// width in portrait. Each orientation has its own pair of font percentages.
		float parentWithPx;
		float textSize1;
		float textSize2;
		if (mOrientationHorizontal) {
			parentWithPx = ((BaseActivity) activity).mScreenHeight;
			textSize1 = FONT_SIZE_PERCENT_DESCR_HORIZONTAL;
			textSize2 = FONT_SIZE_PERCENT_COMMENTS_HORIZONTAL;
		}
		else {
			parentWithPx = ((BaseActivity) activity).mScreenWidth;
			textSize1 = FONT_SIZE_PERCENT_DESCR;
			textSize2 = FONT_SIZE_PERCENT_COMMENTS;
		}

		AutosizeText textSizer = new AutosizeText();
		textSizer.parentWidthPx = parentWithPx;
		textSizer.setFontSize(textSize1, description, authorName);
		textSizer.setFontSize(textSize2, comments, likes);
	}
	/**
	 * Sizes the video after the aspect ratio of its thumbnail. Where the video does not fill the screen,
	 * a blurred version of the thumbnail is shown behind it.
	 */
	private void updateContentVisibility() {
		// With no usable thumbnail, the player stays hidden and displayVideoEnd is never reached,
		// so no video is started.
		if (mLoadedImage == null || mLoadedImage.isRecycled()) {
			hideContent();
			return;
		}

		//measure and decide
		contentWidth = mLoadedImage.getWidth();
		contentHeight = mLoadedImage.getHeight();

		// Example: a 1920x1080 thumbnail gives 1.78, and a 1080x1920 thumbnail gives 0.5625.
		float ratio = contentWidth / (float) contentHeight;

		if (mOrientationHorizontal) {
			if (ratio > 1.2) {
				float screenRatio = (float) preferences.getRealScreenWidth() / preferences.getRealScreenHeight();
				//picture is wide
				ConstraintLayout.LayoutParams layoutParams = ((ConstraintLayout.LayoutParams) videoView.getLayoutParams());
				layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
				layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
				videoView.setLayoutParams(layoutParams);
				// Example on a 1920x1080 screen (ratio 1.78): a 1920x1080 video gives 1.0 and is
				// zoomed to fill. A 1280x1024 video (1.25) gives 0.70, which is below 0.8, so it
				// gets the blurred backdrop.
				float screenAndVideoRatio = ratio / screenRatio;
				if (screenAndVideoRatio < 0.8) {
					applyBlur();
				}
				else {
					// Zoom is only chosen when the video's shape is close to the screen's. In
					// every blur branch the resize mode is left unchanged.
					videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
				}
			}
			else {
				//portrait
				applyBlur();
			}
		}
		else {
			if (ratio < 0.8) {
				//picture is high
				ConstraintLayout.LayoutParams layoutParams = ((ConstraintLayout.LayoutParams) videoView.getLayoutParams());
				layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
				layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
				videoView.setLayoutParams(layoutParams);
				float screenRatio = (float) preferences.getRealScreenWidth() / preferences.getRealScreenHeight();
				// Example on a 1080x1920 screen (0.5625): a 1080x1920 video gives 1.0 and is
				// zoomed. A 720x1000 video (0.72) gives 1.28, which is above 1.2, so it is blurred
				// instead.
				float videoAndScreenRatio = ratio / screenRatio;
				if (videoAndScreenRatio > 1.2) {
					applyBlur();
				}
				else {
					videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
				}
			}
			else {
				// landscape
				applyBlur();
			}
		}

		videoView.setVisibility(View.VISIBLE);
		// The thumbnail is shown before play() is called, so the player area is not empty while
		// the stream starts.
		videoView.displayThumb(mLoadedImage);
		displayVideoEnd();
	}

	private void applyBlur() {
		// The blur samples the root view at radius 8. Auto-update is off, so the blurred image is
		// not recomputed on every frame.
		image_blur.setupWith(root)
								 .setBlurAlgorithm(new RenderScriptBlur(getContext()))
								 .setBlurRadius(8f)
								 .setBlurAutoUpdate(false);

		// The thumbnail is placed behind the blur layer, and the blur view blurs it to fill the
		// space around the video.
		Drawable drawable = new BitmapDrawable(getResources(), mLoadedImage);
		image_bg.setImageDrawable(drawable);

		image_bg.setVisibility(View.VISIBLE);
		image_blur.setVisibility(View.VISIBLE);
	}

	private void hideContent() {
		image_bg.setVisibility(View.GONE);
		image_blur.setVisibility(View.GONE);
		videoView.setVisibility(View.GONE);
	}

	private void displayVideoEnd() {
		// Example: a 1920x1080 thumbnail in a 1280x720 backdrop view requests a 1280x720 video.
		contentWidth = Math.min(image_bg.getWidth(), contentWidth);
		contentHeight = Math.min(image_bg.getHeight(), contentHeight);
		// Display video
		mVideoUrl = Cloudinary.getVideoUrl(contentWidth, contentHeight, slide.cloudinaryId);
		videoView.play(mVideoUrl);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subscribers run with MAIN_ORDERED, so EventBus queues each event to the main thread
		// instead of calling the handler inline from the poster.
		object = new Object() {
			@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
			public void onPauseShowEvent(PauseShowEvent event) {
				// videoView is null after release(), so events that arrive late do nothing.
				if (videoView != null)
					videoView.pause();
			}

			@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
			public void onConnectionResumedEvent(ConnectionResumedEvent event) {
				// A reload on reconnect is only needed when the video did not come from the cache.
				if (!displayingFromCache) {
					loadContent();
				}
			}

			@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
			public void onResumeShowEvent(ResumeShowEvent event) {
				if (videoView != null) {
					videoView.resume();
				}
			}
		};
		EventBus.getDefault().register(object);
	}

	@Override
	public void loadContent() {
		// With no activity attached, the fragment tears itself down instead of loading anything.
		if (getActivity() == null) {
			release();
			return;
		}

		// Text is filled in before the video branch, so a slide without a URL still shows author,
		// description and counts.
		displayText();

		// A slide with no video URL counts as visible at once, with the player area hidden.
		if (Empty.is(slide.url)) {
			hideContent();
			if (mCallback != null) {
				mCallback.onContentVisible();
			}
		} else {
			displayVideo();
		}
	}

	private void displayVideo() {
		// Player setup runs only on the first call. Later calls, for example after a reconnect,
		// skip to reloading the thumbnail below.
		if (mUiHandler == null) {

			mUiHandler = new Handler(Looper.getMainLooper());

			// Muted slides get volume 0. Otherwise the shared background audio mixer is attached,
			// with maximum priority for foreground sound and normal priority otherwise.
			if (slide.soundMuted) {
				videoView.setVolume(0f);
			} else if (slide.soundForeground) {
				videoView.setAudioMixer(BackgroundManager.getInstance().mAudioMixer, AudioMixer.PRIORITY_MAX);
			} else {
				videoView.setAudioMixer(BackgroundManager.getInstance().mAudioMixer, AudioMixer.PRIORITY_NORMAL);
			}

			videoView.setMediaCache(MediaCache.getInstance());
			videoView.setUiCallback(new PlayerUiCallback() {
				@Override
				public void onCacheResult(boolean displayingFromCache) {
					ContentTimelineVideoFragment.this.displayingFromCache = displayingFromCache;
				}

				@Override
				public void onContentNotAvailable(String url, PlaybackException error) {
					// Only source errors are handled, and only when WiFi is unavailable. A cached
					// URL is retried, and an uncached one is reported to the callback. With WiFi
					// present, the error is ignored here.
					if (error instanceof ExoPlaybackException
							&& ((ExoPlaybackException) error).type == ExoPlaybackException.TYPE_SOURCE) {
						if (!NetworkUtil.isWiFiAvailable(ContentTimelineVideoFragment.this.getContext())) {
							if (MediaCache.getInstance().contains(url)) {
								videoView.retryStart();
							} else if (mCallback != null) {
								mCallback.onContentNotAvailable(url);
							}
						}
					}
				}
			});

			// Repeat is off, and looping is done by the state listener below, which seeks back to
			// the start whenever playback ends while play-when-ready is set.
			videoView.setRepeatMode(Player.REPEAT_MODE_OFF);

			// restart from the beginning when playback has ended
			videoView.setStateListener((playWhenReady, playbackState) -> {
				if (!playWhenReady) {
					return;
				}

				if (videoView != null && !videoView.isReleased()) {
					switch (playbackState) {
						case Player.STATE_ENDED:
							videoView.seekTo(0,  0);
							break;
					}
				}
			});
		}

		// The thumbnail load is rebuilt on every call and stored in the base class's content
		// field.
		content = new MediaCacheContentBitmap(this, slide.thumb) {

			@Override
			public void onBitmapLoaded(Bitmap loadedImage) {
				mLoadedImage = loadedImage;
				updateContentVisibility();

				if (mCallback != null) {
					// A null bitmap hides the player through updateContentVisibility and reports
					// the slide's video URL as not available.
					if (loadedImage != null) {
						mCallback.onContentVisible();
					} else {
						mCallback.onContentNotAvailable(slide.url);
					}
				}
			}
		};

		MediaCache.getInstance().loadImage(content);
	}

	private void displayText() {
		description.setText(slide.description);

		// Each count is followed by its localized label, for example "12" and the likes string
		// joined by a space.
		likes.setText(String.format("%s %s", slide.likes, getString(R.string.likes)));
		comments.setText(String.format("%s %s", slide.comments, getString(R.string.comments)) );

		authorName.setText(slide.authorName);
		MediaCache.getInstance().displayImage(new MediaCacheContent(this, Cloudinary.getImageUrl(slide.authorAvatar), authorAvatar, null, null));
	}

	// MARK: Fragment lifecycle Hooks

	@Override
  public void release() {
    // Each resource is nulled after it is released, so a repeated release() call and the null
    // checks in the event handlers and lifecycle hooks stay harmless.
    super.release();
		if (mUiHandler != null) {
			// Passing null removes every pending callback and message on this handler.
			mUiHandler.removeCallbacksAndMessages(null);
			mUiHandler = null;
		}

		if (videoView != null) {
			videoView.release();
			videoView = null;
		}

		if (object != null) {
			EventBus.getDefault().unregister(object);
			object = null;
		}

		if (mLoadedImage != null) {
			mLoadedImage = null;
		}
	}

	@Override
	public void onDestroyView () {
		super.onDestroyView();
		// background task
		if (!Empty.is(mVideoUrl))
			DigitalSignageApp.getJobManager().addJobInBackground(new UpdateVideoCacheJob(contentWidth, contentHeight, mVideoUrl, slide.mediaId));
	}

	@Override
	public void onPause () {
		super.onPause();
		if (videoView != null) {
			videoView.pause();
		}
	}

	@Override
	public void onResume () {
		super.onResume();
		if (videoView != null) {
			videoView.resume();
		}
	}
}
