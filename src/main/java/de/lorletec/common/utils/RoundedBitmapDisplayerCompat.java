/*
 * Shows each loaded bitmap with rounded corners by wrapping it in the image loader's
 * RoundedDrawable with the radius given at construction; where the image was loaded from is
 * ignored.
 */
package de.lorletec.common.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class RoundedBitmapDisplayerCompat implements BitmapDisplayer{

	protected final int cornerRadius;

	/**
	 * @param cornerRadius
	 *            Rounded corner radius (in pixels)
	 */
	public RoundedBitmapDisplayerCompat(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// The trailing 0 is the drawable's margin, so the image fills the view.
		imageAware.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(bitmap, cornerRadius, 0));
	}
}
