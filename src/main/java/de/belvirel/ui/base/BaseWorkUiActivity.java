package de.belvirel.ui.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import de.lorletec.common.utils.Empty;

/**
 * Base of the screens that run unattended (playlist player and web kiosk): they can show a short
 * information dialog and restart themselves.
 */
public class BaseWorkUiActivity extends BaseActivity {

    /**
     * Set before finish() when the screen has to come back, for example with another playlist.
     * The new instance is started once this one is destroyed.
     */
    protected boolean pendingRestart;

    private AlertDialog textDialog;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideTextDialog = this::dismissTextDialog;

    /**
     * Shows one dialog at a time; a new one replaces the one on screen. A positive hideDelay (ms)
     * closes it by itself, otherwise it stays until confirmed. A non-zero code is shown below the
     * text.
     */
    public void showTextDialog(String title, String text, int code, long hideDelay) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dismissTextDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(code != 0 ? text + "\n(" + code + ")" : text)
                .setPositiveButton(android.R.string.ok, null);
        if (!Empty.is(title)) {
            builder.setTitle(title);
        }
        textDialog = builder.show();

        if (hideDelay > 0) {
            uiHandler.postDelayed(hideTextDialog, hideDelay);
        }
    }

    private void dismissTextDialog() {
        uiHandler.removeCallbacks(hideTextDialog);
        if (textDialog != null) {
            if (textDialog.isShowing()) {
                textDialog.dismiss();
            }
            textDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissTextDialog();
        super.onDestroy();

        if (pendingRestart) {
            pendingRestart = false;
            Intent intent = new Intent(getApplicationContext(), getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getApplicationContext().startActivity(intent);
        }
    }
}
