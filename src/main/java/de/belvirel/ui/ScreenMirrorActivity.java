package de.belvirel.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.alsavio.ExoPlayerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.belvirel.DigitalSignageApp;
import de.belvirel.R;
import de.belvirel.events.ScreenMirrorEvent;
import de.belvirel.helper.WebUtils;
import de.belvirel.ui.base.BaseActivity;
import de.lorletec.common.utils.L;
import de.lorletec.common.utils.SystemUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen mirroring target. Opened from the settings it shows a QR with this display's mirroring
 * address, for the device that will stream to it. Once the server reports the session as started
 * the stream from that address is played; a stop closes the screen.
 */
public class ScreenMirrorActivity extends BaseActivity {
    private static final String TAG = "DBG.ScreenMirror";
    private static final String EXTRA_SHOW_QR = "EXTRA_SHOW_QR";

    private ImageView qrView;
    private ExoPlayerView videoView;
    private String mirrorUrl;

    /**
     * Opens the screen with the QR, waiting for the session to start.
     */
    public static void startQr(FragmentActivity activity) {
        start(activity, true);
    }

    /**
     * Opens the screen for a session that has already started.
     */
    public static void start(Context context) {
        start(context, false);
    }

    private static void start(Context context, boolean showQr) {
        Intent intent = new Intent(context, ScreenMirrorActivity.class);
        intent.putExtra(EXTRA_SHOW_QR, showQr);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemUtils.keepScreenOn(this);
        SystemUtils.hideSystemUI(this, DigitalSignageApp.isKiosk);
        setContentView(R.layout.activity_screen_mirror);

        qrView = findViewById(R.id.mirror_qr);
        videoView = findViewById(R.id.mirror_video);
        // The address is keyed by the device id, so the QR and the played stream match.
        mirrorUrl = WebUtils.getScreenMirrorUrl(preferences.getDeviceId());

        if (getIntent().getBooleanExtra(EXTRA_SHOW_QR, false)) {
            qrView.setImageBitmap(createQr(mirrorUrl, Math.min(mScreenWidth, mScreenHeight) / 2));
        } else {
            startMirror();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenMirrorEvent(ScreenMirrorEvent event) {
        if (event.isStart) {
            startMirror();
        } else {
            finish();
        }
    }

    private void startMirror() {
        qrView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.play(mirrorUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.release();
    }

    /**
     * Black modules on white, size x size pixels; null if the text cannot be encoded.
     */
    private static Bitmap createQr(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            L.e(TAG, e, "createQr");
            return null;
        }
    }
}
