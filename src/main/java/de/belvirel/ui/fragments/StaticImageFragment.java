/*
 * Displays a single drawable resource whose id is passed to create and read from the arguments
 * when the view is built; updateImage swaps the image afterwards.
 */
package de.belvirel.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.belvirel.R;

public class StaticImageFragment extends Fragment {

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static final String TAG = "DBG.StaticImageFragment";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    public static final String FRAGMENT_TAG = "StaticImageFragment";
    private static final String EXTRA_DATA = "EXTRA_DATA";
    private ImageView imageView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_image_view, container, false);

        imageView = view.findViewById(R.id.imageView);

        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is absent, but create always stores it.
            int resId = args.getInt(EXTRA_DATA);
            updateImage(resId);
        }

        return view;
    }

    /**
     * Only usable after onCreateView, because imageView is assigned there.
     */
    public void updateImage(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * The resource id travels in the arguments bundle, so it survives the fragment being recreated
     * from saved state.
     */
    public static StaticImageFragment create(int data) {
        StaticImageFragment f = new StaticImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_DATA, data);
        f.setArguments(args);
        return f;
    }

}
