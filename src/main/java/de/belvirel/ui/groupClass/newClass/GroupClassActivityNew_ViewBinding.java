/*
 * Binds the activity's view fields to views looked up by id in a source view, and clears them
 * again on unbind. The one-argument constructor uses the window's decor view as the source, so the
 * activity's content must already be set when it runs. Most fields use optional lookups and stay
 * null when the layout lacks that id. The progress views and the heart-rate list use required
 * lookups, so a layout without them makes binding fail. After unbind the binding holds no target,
 * and a second unbind throws.
 */
package de.belvirel.ui.groupClass.newClass;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsavio.ExoPlayerView;

import de.belvirel.R;
import de.lorletec.common.view.circlesLoadingIndicator.AVLoadingIndicatorView;

import eightbitlab.com.blurview.BlurView;

public class GroupClassActivityNew_ViewBinding implements Unbinder
{
	/**
	 * Held until unbind; null marks the binding as already cleared.
	 */
	private
	GroupClassActivityNew target;

	public
	GroupClassActivityNew_ViewBinding(GroupClassActivityNew target)
	{
		// The decor view is the root of the whole window, so every id in the activity's content
		// can be found from it.
		this(target, target.getWindow().getDecorView());
	}

	public
	GroupClassActivityNew_ViewBinding(GroupClassActivityNew target, View source)
	{
		this.target = target;

		// Optional lookups return null when the id is absent, so code that reads these fields can
		// meet null in layouts without them.
		target.root = Utils.findOptionalViewAsType(source, R.id.root, "field 'root'", ViewGroup.class);
		target.title = Utils.findOptionalViewAsType(source, R.id.title, "field 'title'", TextView.class);
		target.description_frame = Utils.findOptionalViewAsType(source, R.id.description_frame, "field 'description_frame'", ViewGroup.class);
		target.description_frame_padding = Utils.findOptionalViewAsType(source, R.id.description_frame_padding, "field 'description_frame_padding'", Space.class);
		target.description = Utils.findOptionalViewAsType(source, R.id.description, "field 'description'", TextView.class);
		target.timer_frame = Utils.findOptionalViewAsType(source, R.id.timer_frame, "field 'timer_frame'", ViewGroup.class);
		target.timer_frame_padding = Utils.findOptionalViewAsType(source, R.id.timer_frame_padding, "field 'timer_frame_padding'", Space.class);
		target.clock = Utils.findOptionalViewAsType(source, R.id.clock, "field 'clock'", TextView.class);
		target.round = Utils.findOptionalViewAsType(source, R.id.round, "field 'round'", TextView.class);
		target.interval = Utils.findOptionalViewAsType(source, R.id.interval, "field 'interval'", TextView.class);
		target.work_rest = Utils.findOptionalViewAsType(source, R.id.work_rest, "field 'work_rest'", TextView.class);
		target.work_rest_title = Utils.findOptionalViewAsType(source, R.id.work_rest_title, "field 'work_rest_title'", TextView.class);
		target.video_list = Utils.findOptionalViewAsType(source, R.id.video_list, "field 'video_list'", RecyclerView.class);
		// Required lookups throw when the id is absent, so every layout used with this activity
		// must contain these progress views and the heart-rate list.
		target.progress_loading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'progress_loading'", AppCompatTextView.class);
		target.circles_progress = Utils.findRequiredViewAsType(source, R.id.circles_progress, "field 'circles_progress'", AVLoadingIndicatorView.class);
		target.progress_line = Utils.findRequiredViewAsType(source, R.id.progress_line, "field 'progress_line'", ProgressBar.class);
		// Bound as a plain View with no type check, so any view type with this id is accepted.
		target.progress_bg = Utils.findRequiredView(source, R.id.progress_bg, "field 'progress_bg'");
		target.hr_list = Utils.findRequiredViewAsType(source, R.id.hr_list, "field 'hr_list'", RecyclerView.class);
		target.content_frame = Utils.findOptionalViewAsType(source, R.id.content_frame, "field 'content_frame'", ViewGroup.class);
		target.content_frame_full = Utils.findOptionalViewAsType(source, R.id.content_frame_full, "field 'content_frame_full'", ViewGroup.class);
		target.blurView = Utils.findOptionalViewAsType(source, R.id.blurView, "field 'blurView'", BlurView.class);
		target.video = Utils.findOptionalViewAsType(source, R.id.video, "field 'video'", ExoPlayerView.class);
	}

	@Override
	public
	void unbind()
	{
		// The local copy lets the field be cleared first, so a repeated unbind hits the null check
		// and throws instead of running twice.
		GroupClassActivityNew target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		// Nulling each field drops the target's references to the views once the binding is
		// released.
		target.root = null;
		target.title = null;
		target.description_frame = null;
		target.description_frame_padding = null;
		target.description = null;
		target.timer_frame = null;
		target.timer_frame_padding = null;
		target.clock = null;
		target.round = null;
		target.interval = null;
		target.work_rest = null;
		target.work_rest_title = null;
		target.video_list = null;
		target.progress_loading = null;
		target.circles_progress = null;
		target.progress_line = null;
		target.progress_bg = null;
		target.hr_list = null;
		target.content_frame = null;
		target.content_frame_full = null;
		target.blurView = null;
		target.video = null;
	}
}
