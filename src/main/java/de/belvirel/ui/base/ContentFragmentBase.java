/*
 * Base class for fragments that each show one Slide. The static factory picks the concrete
 * fragment from the slide's media type and stores the slide in the fragment's arguments. onCreate
 * restores the slide from saved state if there is any, and from the arguments otherwise, so it
 * survives when the system recreates the fragment. When the view is destroyed, release drops the
 * callback, marks the fragment stopped and frees the content provider. Subclasses supply
 * loadContent.
 */
package de.belvirel.ui.base;

import android.os.Bundle;

import de.belvirel.model.MediaType;
import de.belvirel.model.Slide;
import de.belvirel.ui.FragmentAddCallback;
import de.belvirel.ui.fragments.ContentImageFragment;
import de.belvirel.ui.fragments.ContentTimelineImageFragment;
import de.belvirel.ui.fragments.ContentTimelineVideoFragment;
import de.belvirel.ui.fragments.ContentVideoViewFragmentExo;
import de.belvirel.ui.fragments.ContentWebViewFragment;
import de.lorletec.common.interfaces.MediaCacheContentProvider;

import org.parceler.Parcels;

public abstract class ContentFragmentBase extends BaseFragment {

    private static final boolean DEBUG = false;

    /**
     * TAG for logger
     */
    private static final String TAG = "DBG.FragmentBase";

    private static final String KEY_SLIDE = "KEY_SLIDE";

    protected Slide slide;
    protected MediaCacheContentProvider content;
    protected FragmentAddCallback mCallback;
    public boolean mStopped;

    /**
     * Returns UNKNOWN while no slide is set yet, so callers can ask for the type without checking
     * for null.
     */
    public MediaType getType() {
        if (slide == null) {
            return MediaType.UNKNOWN;
        }
        return slide.type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without retained instances the fragment object is rebuilt on configuration change, so
        // the slide must come back through a bundle.
        setRetainInstance(false);
        // Saved state takes priority over the arguments. Both use KEY_SLIDE, and
        // onSaveInstanceState writes that key.
        if (savedInstanceState != null) {
            slide = Parcels.unwrap(savedInstanceState.getParcelable(KEY_SLIDE));
        } else if (getArguments() != null) {
            slide = Parcels.unwrap(getArguments().getParcelable(KEY_SLIDE));
        }

        mStopped = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SLIDE, Parcels.wrap(slide));
    }

    public void setCallback(FragmentAddCallback c) {
        this.mCallback = c;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        release();
    }

    /**
     * Each step is guarded by a null check or by mStopped, so a second call does nothing until
     * setCallback or onCreate set them again.
     */
    public void release() {
        if (mCallback != null) {
            // FIXME is this now a leak?
            if (mCallback.fragment != null) {
                mCallback.fragment = null;
            }
            mCallback = null;
        }

        // Requests garbage collection once per created instance, because onCreate resets the flag.
        if(!mStopped){
            mStopped = true;
            System.gc();
        }

        if (content != null) {
            content.release();
            content = null;
        }
    }

    public abstract void loadContent();

    /**
     * A null slide fails at the switch. UNKNOWN and any other unlisted type throw
     * IllegalArgumentException. The four video-like types all map to the same video fragment.
     */
    public static ContentFragmentBase newInstance(Slide slide) {

        ContentFragmentBase fragment;

        // Create a new Fragment to be placed in the activity layout
        switch (slide.type) {
            case WEBSITE:
                fragment = new ContentWebViewFragment();
                break;
            case IMAGE:
                fragment = new ContentImageFragment();
                break;
            case VIDEO:
            case LIVESTREAM:
            case VIDEO_TAGESSHAU:
            case VIDEO_WITH_MESSAGES:
                fragment = new ContentVideoViewFragmentExo();
                break;
            case GLOBAL_TIMELINE_VIDEO:
                fragment = new ContentTimelineVideoFragment();
                break;
            case GLOBAL_TIMELINE_IMAGE:
                fragment = new ContentTimelineImageFragment();
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + slide.type.toString());
        }

        // The field makes the slide usable at once. The arguments copy is what onCreate reads back
        // after the system recreates the fragment.
        fragment.slide = slide;
        Bundle a = new Bundle();
        a.putParcelable(KEY_SLIDE, Parcels.wrap(slide));
        fragment.setArguments(a);

        return fragment;

    }

}
