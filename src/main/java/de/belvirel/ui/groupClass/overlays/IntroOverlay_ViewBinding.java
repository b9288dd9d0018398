/*
 * Looks up the seven text views of an IntroOverlay under the given source view and stores them in
 * its fields at construction; unbind sets every field back to null and can succeed only once per
 * binding.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;

public class IntroOverlay_ViewBinding implements Unbinder
{
	private
	IntroOverlay target;

	public
	IntroOverlay_ViewBinding(IntroOverlay target, View source)
	{
		// The binding keeps the overlay only so that unbind can clear its fields later.
		this.target = target;

		// All seven views are required, so activity_playlist_intro must contain every id.
		target.breaks = Utils.findRequiredViewAsType(source, R.id.breaks, "field 'breaks'", TextView.class);
		target.reps = Utils.findRequiredViewAsType(source, R.id.reps, "field 'reps'", TextView.class);
		target.rest = Utils.findRequiredViewAsType(source, R.id.rest, "field 'rest'", TextView.class);
		target.rounds = Utils.findRequiredViewAsType(source, R.id.rounds, "field 'rounds'", TextView.class);
		target.station = Utils.findRequiredViewAsType(source, R.id.station, "field 'station'", TextView.class);
		target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
		target.work = Utils.findRequiredViewAsType(source, R.id.work, "field 'work'", TextView.class);
	}

	@Override
	public
	void unbind()
	{
		// The target is read and then cleared before the fields are nulled, so a second unbind
		// sees null and throws instead of running again.
		IntroOverlay target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.breaks = null;
		target.reps = null;
		target.rest = null;
		target.rounds = null;
		target.station = null;
		target.title = null;
		target.work = null;
	}
}
