/*
 * Looks up the three text views of a ComeOnOverlay under the source view when constructed and
 * stores them in its fields; unbind sets them back to null.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;

public class ComeOnOverlay_ViewBinding implements Unbinder
{
	private
	ComeOnOverlay target;

	public
	ComeOnOverlay_ViewBinding(ComeOnOverlay target, View source)
	{
		this.target = target;

		// Bound from activity_playlist_tips; all three text views are required.
		target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
		target.tips1 = Utils.findRequiredViewAsType(source, R.id.tips1, "field 'tips1'", TextView.class);
		target.tips2 = Utils.findRequiredViewAsType(source, R.id.tips2, "field 'tips2'", TextView.class);
	}

	@Override
	public
	void unbind()
	{
		ComeOnOverlay target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		// A null target marks the binding as cleared, so any later unbind call fails with
		// IllegalStateException.
		this.target = null;

		target.text = null;
		target.tips1 = null;
		target.tips2 = null;
	}
}
