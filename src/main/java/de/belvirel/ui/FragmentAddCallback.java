/*
 * Base callback tied to one content fragment; each hook does nothing here, so subclasses override
 * only the events they need.
 */
package de.belvirel.ui;

import de.belvirel.ui.base.ContentFragmentBase;

public abstract class FragmentAddCallback {

    public ContentFragmentBase fragment;

    public FragmentAddCallback(ContentFragmentBase fragment) {
        this.fragment = fragment;
    }

    public void onContentVisible() {

    }

    public void onContentNotAvailable(String url) {

    }

    public void onVideoReadyToStart() {

    }


}
