/*
 * Plays a video slide in a fragment, choosing the layout and an optional helper by slide type: a
 * VideoWithMessagesManager, a VideoTagesshauManager, or a plain player layout. onCreate creates
 * the helper and an EventBus subscriber, and onCreateView asks that helper for its layout, so this
 * order is required. onViewCreated then calls loadContent, which refreshes the helper's text and
 * configures the player and starts playback through a MediaCacheContent. The subscriber pauses,
 * resumes or reloads on app-wide events, and release frees the helpers and the subscription.
 */
package de.belvirel.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alsavio.AudioMixer;
import com.alsavio.ExoPlayerView;
import com.alsavio.view.AspectRatioFrameLayout;

import de.belvirel.R;
import de.belvirel.background.BackgroundManager;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.MediaCacheContent;
import de.belvirel.events.ConnectionResumedEvent;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.belvirel.helper.NetworkUtil;
import de.belvirel.helper.VideoTagesshauManager;
import de.belvirel.helper.VideoWithMessagesManager;
import de.belvirel.model.MediaType;
import de.belvirel.ui.base.ContentFragmentBase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContentVideoViewFragmentExo extends ContentFragmentBase {

	public static final String TAG = "DBG.ActFragmentVideo";
	private static final boolean DEBUG = false;
	@BindView(R.id.videoView)
	protected ExoPlayerView videoView;
	private VideoWithMessagesManager mVideoWithMessagesManager;
	private VideoTagesshauManager mVideoTagesshauManager;
	/**
	 * Reported through onVideoReadyToStart. While true, a ConnectionResumedEvent does not call
	 * loadContent.
	 */
	private boolean displayingFromCache;
	private Object object;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflate = null;
		// The helpers are created in onCreate, which runs before onCreateView, so for the two
		// special types they supply the inflated layout.
		switch (slide.type) {
			case VIDEO_WITH_MESSAGES:
				if (mVideoWithMessagesManager != null) {
					inflate = mVideoWithMessagesManager.inflate(inflater, preferences);
				}
				break;
			case VIDEO_TAGESSHAU:
				if (mVideoTagesshauManager != null) {
					inflate = mVideoTagesshauManager.inflate(inflater, preferences);
				}
				break;
			default:
				inflate = inflater.inflate(R.layout.fragment_content_video_view_exo, null);
				break;
		}
		unbinder = ButterKnife.bind(this, inflate);
		binded = true;
		return inflate;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subscribe to signals
		object = new Object() {
			@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
			public void onPauseShowEvent(PauseShowEvent event) {
				if (videoView != null)
					videoView.pause();
			}

			@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
			public void onConnectionResumedEvent(ConnectionResumedEvent event) {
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

		if (slide.type == MediaType.VIDEO_WITH_MESSAGES) {
			mVideoWithMessagesManager = new VideoWithMessagesManager(getResources(), getActivity(), slide);
		} else if (slide.type == MediaType.VIDEO_TAGESSHAU) {
			mVideoTagesshauManager = new VideoTagesshauManager(slide);
		}
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Loading waits until the view exists, so the bound videoView is available to loadContent.
		loadContent();
	}

	// MARK: Fragment lifecycle Hooks

	@Override
	public void release () {
		super.release();

		if (mVideoWithMessagesManager != null) {
			mVideoWithMessagesManager.release();
			mVideoWithMessagesManager = null;
		}
		if (mVideoTagesshauManager != null) {
			mVideoTagesshauManager.release();
			mVideoTagesshauManager = null;
		}
		if (object != null) {
			EventBus.getDefault().unregister(object);
			object = null;
		}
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
			// Text sizes are refreshed before playback resumes, and only while a player is bound.
			if (mVideoWithMessagesManager != null) {
				mVideoWithMessagesManager.updateTextSizes(preferences);
			}
			if (mVideoTagesshauManager != null) {
				mVideoTagesshauManager.updateTextSizes(preferences);
			}
			videoView.resume();
		}
	}

	@Override
	public void loadContent() {
		// The helper's text is filled on every call, before the player checks below.
		switch (slide.type) {
			case VIDEO_WITH_MESSAGES:
				if (mVideoWithMessagesManager != null) {
					mVideoWithMessagesManager.fillContent();
				}
				break;
			case VIDEO_TAGESSHAU:
				if (mVideoTagesshauManager != null) {
					mVideoTagesshauManager.fillContent();
				}
				break;
			default:
				break;
		}

		if (videoView == null) {
			return;
		}

		if (getActivity() == null) {
			release();
			return;
		}

		// The player is configured and started only while content is null. Once it is set, further
		// calls only refresh the helper's text.
		if (content == null) {
			//video can contain sound
			if (slide.soundMuted) {
				videoView.setVolume(0f);
			} else if (slide.soundForeground) {
				videoView.setAudioMixer(BackgroundManager.getInstance().mAudioMixer, AudioMixer.PRIORITY_MAX);
			} else {
				videoView.setAudioMixer(BackgroundManager.getInstance().mAudioMixer, AudioMixer.PRIORITY_NORMAL);
			}

			videoView.setMediaCache(MediaCache.getInstance());

			content = new MediaCacheContent(this, slide.thumb, slide.url, videoView) {
				@Override
				public void onContentDisplayed(Bitmap loadedImage) {
					if (loadedImage != null) {
						if (slide.type == MediaType.VIDEO_WITH_MESSAGES) {	// Display video with messages
							if (mVideoWithMessagesManager != null) {
								mVideoWithMessagesManager.onThumbLoaded(loadedImage);
							}
						} else if (slide.type == MediaType.VIDEO || (slide.type == MediaType.LIVESTREAM && videoView != null)) {	// Display video and livestream
							// Only a portrait thumbnail (height greater than width) switches to
							// FIT. Landscape thumbnails keep the layout's resize mode.
							if (loadedImage.getHeight() > loadedImage.getWidth()) {	// portrait thumbnail: fit the video
								videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
							}
						}
					}

					// Visibility is reported even when no thumbnail loaded.
					if (mCallback != null) {
						mCallback.onContentVisible();
					}
				}

				@Override
				public void onVideoReadyToStart(boolean displayingFromCache) {
					if (mCallback != null)
						mCallback.onVideoReadyToStart();

					// The flag is stored after the callback is notified, and it stops reconnect
					// reloads while playing from the cache.
					ContentVideoViewFragmentExo.this.displayingFromCache = displayingFromCache;
				}

				@Override
				public void onPlayerError(String url, boolean isErrorIsSource) {
					// Only source errors without WiFi are acted on: a cached URL is retried with
					// the same content, and an uncached one is reported as not available.
					if (isErrorIsSource) {
						if (!NetworkUtil.isWiFiAvailable(ContentVideoViewFragmentExo.this.getContext())) {
							if (MediaCache.getInstance().contains(url)) {
								videoView.retryStart(ContentVideoViewFragmentExo.this.content);
							} else if (mCallback != null) {
								mCallback.onContentNotAvailable(url);
							}
						}
					}
				}
			};

			videoView.play(content);
		}
	}
}
