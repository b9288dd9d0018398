package de.belvirel.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.belvirel.helper.Preferences;

/**
 * Base fragment: gives subclasses the preferences and, for those that name a layout in
 * getLayoutId(), inflates it and binds its views.
 */
public class BaseFragment extends Fragment {

    protected Preferences preferences;
    protected Unbinder unbinder;
    /** true while the views are bound through unbinder */
    protected boolean binded;

    /**
     * Layout inflated by the default onCreateView; 0 means the subclass creates its own view.
     */
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        preferences = Preferences.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        if (layoutId == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        View view = inflater.inflate(layoutId, container, false);
        unbinder = ButterKnife.bind(this, view);
        binded = true;
        return view;
    }

    /**
     * Views are unbound only here, not in onDestroyView, because the content fragments release
     * their players from the bound views after onDestroyView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (binded && unbinder != null) {
            unbinder.unbind();
        }
        unbinder = null;
        binded = false;
    }
}
