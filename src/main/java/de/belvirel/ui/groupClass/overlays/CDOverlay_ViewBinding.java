/*
 * Binds the overlay's countdown field to the required view with id cd inside the inflated root,
 * and nulls it on unbind. A second unbind throws.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.belvirel.R;
import de.lorletec.common.view.CountDownNewView;

public class CDOverlay_ViewBinding implements Unbinder
{
	private
	CDOverlay target;

	public
	CDOverlay_ViewBinding(CDOverlay target, View source)
	{
		this.target = target;

		target.cd = Utils.findRequiredViewAsType(source, R.id.cd, "field 'cd'", CountDownNewView.class);
	}

	@Override
	public
	void unbind()
	{
		CDOverlay target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Cleared before the field, so the binding counts as released.
		this.target = null;

		target.cd = null;
	}
}
