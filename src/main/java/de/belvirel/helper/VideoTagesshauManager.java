/*
 * Binds a layout showing a slide's title and description and caps their auto-sized text at maximum
 * sizes read from Preferences. The expected call order is inflate, which binds the views and
 * applies the sizes, then fillContent, then release to unbind. The title's sizing is deferred to
 * its next layout through this listener, while the description's is applied at once.
 */
package de.belvirel.helper;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.belvirel.R;
import de.belvirel.model.Slide;

public class VideoTagesshauManager implements View.OnLayoutChangeListener {

    private Unbinder mUnbinder;

    @BindView(R.id.title)
    protected AppCompatTextView mTitle;

    @BindView(R.id.description)
    protected AppCompatTextView mDescription;

    private Slide mSlide;
    /**
     * Holds the title maximum read in updateTextSizes until onLayoutChange applies it.
     */
    private int autoSizeMaxTextSize;

    public VideoTagesshauManager(Slide mSlide) {
        this.mSlide = mSlide;
    }

    public View inflate(LayoutInflater inflater, Preferences preferences) {
        View view = inflater.inflate(R.layout.fragment_content_video_tagesshau_view, null);
        mUnbinder = ButterKnife.bind(this, view);
        updateTextSizes(preferences);
        return view;
    }

    public void updateTextSizes(Preferences preferences) {
        // A stored value of zero or less leaves the title's sizing unchanged.
        autoSizeMaxTextSize = preferences.getInt(R.string.key_tagesshau_title, 0);
        if (autoSizeMaxTextSize > 0) {
            // skip if this max size is already set
            if (TextViewCompat.getAutoSizeMaxTextSize(mTitle) != autoSizeMaxTextSize) {
                mTitle.addOnLayoutChangeListener(this);
            }
        }
        // This local shadows the field, so the description's size never overwrites the title's.
        int autoSizeMaxTextSize = preferences.getInt(R.string.key_tagesshau_description, 0);
        if (autoSizeMaxTextSize > 0) {
            // skip if this max size is already set
            if (TextViewCompat.getAutoSizeMaxTextSize(mDescription) != autoSizeMaxTextSize) {
                // The minimum is 90% of the maximum, rounded, with a 1 px step in pixel units; a
                // maximum of 40 gives a range of 36 to 40.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        mDescription, Math.round(autoSizeMaxTextSize * 0.9f),
                        autoSizeMaxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
            }
        }
    }

    public void fillContent() {
        // mTitle is null before inflate and again after release, since unbinding clears bound
        // fields.
        if (mTitle != null) {
            mTitle.setText(mSlide.title);
            mDescription.setText(mSlide.description);
        }
    }

    public void release() {
        if (mTitle != null) {
            // Removes a listener that is still pending if the title never got laid out.
            mTitle.removeOnLayoutChangeListener(this);
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    /**
     * Auto size the title once it has been laid out.
     */
    @Override
    public void onLayoutChange(View view, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        // The listener removes itself so the sizing is applied once per registration, using the
        // same 90% minimum as the description.
        if (view != null && mTitle != null) {
            view.removeOnLayoutChangeListener(this);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    mTitle, Math.round(autoSizeMaxTextSize * 0.9f),
                    autoSizeMaxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
            // Requests a new layout so the new size range takes effect.
            mTitle.requestLayout();
        }
    }
}
