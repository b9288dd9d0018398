/*
 * Displays a QR code, given as a base64 string, and pauses the running show while the fragment is
 * visible. The string arrives through create's arguments or, later, through a
 * ShowFragmentForegroundEvent on the EventBus, and showQr renders whichever arrived last into the
 * image view. onStart posts PauseShowEvent and onStop posts ResumeShowEvent, and bus registration
 * follows the same start and stop cycle. A tap anywhere on the root acts like the back button.
 */
package de.belvirel.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.belvirel.R;
import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.events.PauseShowEvent;
import de.belvirel.events.show.ResumeShowEvent;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.Qr;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QrFragment extends Fragment {
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static final String TAG = "DBG.QrFragment";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    public static final String EXTRA_QR = "EXTRA_QR";
    public static final String BACKSTACK_NAME = "QrFragment";

    private ImageView qrView;
    private String qr;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        qr = getArguments().getString(EXTRA_QR);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qr_layout, container, false);
        qrView = (ImageView) view.findViewById(R.id.image);

        ((ViewGroup) view.findViewById(R.id.root)).setOnClickListener(view1 -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        });

        showQr();

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFragmentForegroundEvent(final ShowFragmentForegroundEvent event) {
        // Only QR events (type 0) that are shown, not hidden, are handled
        if (event.type != ShowFragmentForegroundEvent.TYPE_QR || event.hide) {
            return;
        }

        // The new string is stored even when there is no view yet, so showQr in onCreateView picks
        // it up later.
        qr = (String) event.data;
        if (isAdded() && qrView != null) {
            showQr();
        }
    }


    private void showQr() {
        // An empty or null string leaves whatever bitmap is already shown.
        if (Empty.is(qr)) {
            return;
        }

        Bitmap qrFormatted = Qr.getQrFromBase64(qr);
        qrView.setImageBitmap(qrFormatted);
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().post(new PauseShowEvent());

        // onCreate has already registered before the first start; EventBus throws when a
        // subscriber registers twice, so this check only re-registers after onStop has
        // unregistered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().post(new ResumeShowEvent());
        EventBus.getDefault().unregister(this);
    }

    public static QrFragment create(String qr) {
        QrFragment f = new QrFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_QR, qr);
        f.setArguments(args);
        return f;
    }

}
