package de.belvirel.ui.groupClass.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import butterknife.ButterKnife;

import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.groupClass.CompositorTask;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;
import de.lorletec.common.utils.SystemUtils;

/**
 * Base for class-show overlays. Overlays built with a layout inflate their own root and attach it
 * to contentFrame on show. The one-argument constructor creates no root, so its subclasses must
 * override onShow and onHide.
 */
public class PlaylistOverlay {

	protected static final boolean DEBUG = false;

	protected ShowCompositorNew showCompositor;
	protected View root;
	private ViewGroup contentFrame;

	protected boolean visible;

	protected Playlist playlist;

	protected boolean singleStation;

	protected int padding32;

	public PlaylistOverlay(ShowCompositorNew showCompositor) {
		this.showCompositor = showCompositor;
	}

	public PlaylistOverlay(ShowCompositorNew showCompositor, LayoutInflater layoutInflater,
						   ViewGroup contentFrame, int layout) {
		this.showCompositor = showCompositor;
		this.contentFrame = contentFrame;
		// Inflated without a parent; root is attached only in addContent and removed after fading
		// out.
		root = layoutInflater.inflate(layout, null);
		ButterKnife.bind(this, root);
	}

	public PlaylistOverlay(ShowCompositorNew showCompositor, Playlist playlist,
						   LayoutInflater layoutInflater, ViewGroup contentFrame, int layout) {
		this(showCompositor, layoutInflater, contentFrame, layout);
		this.playlist = playlist;
		// class_items must be non-null here.
		if (playlist.class_items.size() == 1) {
			singleStation = true;
		}
		padding32 = SystemUtils.dpToPixel(root.getContext(), 32);
	}

	/**
	 * onShow callback for the provided overlay.
	 * Used to manipulate the displayed elements.
	 *
	 * @param dur  display duration in milliseconds
	 * @param args overlay arguments
	 */
	protected void onShow(long dur, int... args) {
		addContent();
	}

	/**
	 * Add root overlay directly
	 */
	private void addContent() {
		visible = true;

		// Setting INVISIBLE first stops alphaIn from taking its early return, so the fade always
		// restarts from alpha 0.
		root.setVisibility(View.INVISIBLE);
		alphaIn(root, 350);

		contentFrame.setVisibility(View.VISIBLE);
		contentFrame.setAlpha(1);
		// root must have no parent at this point, or addView throws.
		contentFrame.addView(root);
	}

	/**
	 * onHide callback
	 */
	protected void onHide() {
		visible = false;
		alphaOut(root, 750, false);
	}

	/**
	 * Helper method to access the overlay methods in a uniform
	 * way. Wrap as a CompositorTask and execute it via
	 * showCompositor.
	 */
	public CompositorTask addTask(final long dur, final int... overlayArgs) {
		// onShow receives the task's duration field, which updateDuration may already have
		// replaced.
		CompositorTask cpt = new CompositorTask(dur, overlayArgs) {
			@Override
			public void onTaskStart() {
				// After release, starting does nothing, but onTaskEnd still calls onHide.
				if (showCompositor == null) {
					return;
				}

				showCompositor.setCurrentOverlay(PlaylistOverlay.this);
				onShow(duration, args);
			}

			@Override
			public void onTaskEnd() {
				onHide();
			}

			@Override
			public void updateDuration() {
				long newDuration = PlaylistOverlay.this.getDuration(duration, args);
				// A negative result keeps the scheduled duration; 0 is accepted.
				if (newDuration >= 0) {
					duration = newDuration;
				}
			}
		};
		showCompositor.addTask(cpt);
		return cpt;
	}

	protected void alphaIn(View view, int duration) {
		if (view == null) return;
		// do nothing if element is 100% shown
		if (view.getAlpha() == 1 && view.getVisibility() == View.VISIBLE) return;

		// Clearing the listener before cancel stops a cancelled fade-out from removing root or
		// setting GONE while the view is fading back in.
		view.animate().setListener(null).cancel();
		view.setAlpha(0);
		view.setVisibility(View.VISIBLE);
		view.animate()
				.alpha(1)
				.setDuration(duration)
				.start();
	}

	protected void alphaOut(final View view, int duration) {
		if (view == null) return;

		view.animate().setListener(null).cancel();
		view.animate()
				.alpha(0)
				.setDuration(duration)
				.start();
	}

	/**
	 * Hide view with given duration.
	 * At the end the root view is removed from contentFrame,
	 * other views are set to gone if goneAfterAnim is set.
	 */
	protected void alphaOut(final View view, int duration, final boolean goneAfterAnim) {
		if (view == null) return;

		// A root that is already hidden is detached immediately, so a repeated hide does not leave
		// it attached.
		if ((view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) && view == root) {
			// if current view is hidden
			// remove it from contentFrame
			contentFrame.removeView(view);
		}

		view.animate().setListener(null).cancel();
		ViewPropertyAnimator ani = view.animate()
				.alpha(0)
				.setDuration(duration);
		// Only root is detached. Other views become GONE only when goneAfterAnim is set; the
		// two-argument alphaOut leaves them VISIBLE at alpha 0.
		if (view == root || goneAfterAnim) {
			ani.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (view == root) {
						contentFrame.removeView(view);
					} else {
						view.setVisibility(View.GONE);
					}
				}
			});
		}

		ani.start();
	}

	public void release() {
		// After release, queued tasks of this overlay no longer show it.
		showCompositor = null;
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * Override this method to modify
	 * the existing duration.
	 *
	 * @param existingDuration duration in millis, which will be used
	 *                         for displaying the overlay
	 * @return duration in millis, or a negative value to keep the existing one
	 */
	public long getDuration(long existingDuration, int... args) {
		return -1;
	}

	/**
	 * Override this to provide updates
	 * to the current overlay
	 *
	 * @param params generic parameters
	 */
	public void update(int... params) {
	}
}
