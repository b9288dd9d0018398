/*
 * Shows a slide's image in an ImageView by passing a MediaCacheContent to the shared MediaCache,
 * then tells the callback whether an image arrived. onCreateView inflates the layout and keeps the
 * ImageView, onViewCreated starts the load, and onDestroyView drops the ImageView so later
 * loadContent calls do nothing.
 */
package de.belvirel.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.belvirel.R;
import de.belvirel.cache.MediaCache;
import de.belvirel.cache.MediaCacheContent;
import de.belvirel.ui.base.ContentFragmentBase;

public class ContentImageFragment extends ContentFragmentBase {

    public static final String TAG = "DBG.ActFragmentImage";
    private static final boolean DEBUG = false;

    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_image_view, null);
        imageView = view.findViewById(R.id.imageView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadContent();
    }

    @Override
    public void loadContent() {
        // Skips the load while detached or after onDestroyView, leaving content unchanged.
        if (getActivity() != null && imageView != null) {
            content = new MediaCacheContent(this, slide.url, imageView) {
                @Override
                public void onContentDisplayed(Bitmap bmpImage) {
                    if (mCallback != null) {
                        if (bmpImage != null) {
                            mCallback.onContentVisible();
                        } else {
                            mCallback.onContentNotAvailable(slide.url);
                        }
                    }
                }
            };

            MediaCache.getInstance().displayImage(content);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        imageView = null;
    }
}
