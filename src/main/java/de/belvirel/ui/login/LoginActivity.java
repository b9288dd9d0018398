/*
 * Runs the login screen in one of two modes: a setup ID typed into the username field, or username
 * plus password. Submitting starts a background job tagged with this screen's eventId. Result
 * events are matched against that id and lead to project or POI selection, or straight to
 * BackgroundManager login. Hotel and solarium builds also pass a set of pending image URIs and a
 * download callback to the setup ID job. Login then waits until every listed image finishes or the
 * job reports no pending downloads. A separate button binds to an external RFID service and sends
 * it a fixed message.
 */
package de.belvirel.ui.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.birbit.android.jobqueue.TagConstraint;

import de.belvirel.BuildConfig;
import de.belvirel.DigitalSignageApp;
import de.belvirel.FlavorManager;
import de.belvirel.R;
import de.belvirel.api.RestClient;
import de.belvirel.background.BackgroundManager;
import de.belvirel.events.LoginClubIdEvent;
import de.belvirel.events.LoginUsernamePassEvent;
import de.belvirel.events.MessageEvent;
import de.belvirel.helper.PlaylistManager;
import de.belvirel.jobs.LoginClubIdJob;
import de.belvirel.jobs.LoginUsernamePassJob;
import de.belvirel.model.LoginResult;
import de.belvirel.ui.MainActivity;
import de.belvirel.ui.base.BaseActivity;
import de.lorletec.api.model.LoginFromClubId;
import de.lorletec.common.interfaces.MediaCacheContentProvider;
import de.lorletec.common.interfaces.MediaCacheContentProviderAdapter;
import de.lorletec.common.utils.Empty;
import de.lorletec.common.utils.SystemUtils;

import java.io.File;
import java.util.HashSet;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
	private static final String TAG = "DBG.LoginActivity";
	private static final boolean DEBUG = false;
	@BindView(R.id.username)
	EditText mUsername;
	@BindView(R.id.password)
	EditText mPassword;
	@BindView(R.id.privacy_policy)
	protected TextView tvPrivacyPolicy;
	@BindView(R.id.loginButton)
	protected Button loginButton;
	@BindView(R.id.lucy_send)
    View lucy_send;
	@BindView(R.id.login2)
	TextView login2;
	@BindView(R.id.progress_circle)
	View progress_circle;
	@BindView(R.id.progress_loading)
	View progress_loading;
	@BindView(R.id.progress_space)
	View progress_space;
	/**
	 * Holds the image URIs still downloading in hotel and solarium builds. The download callback
	 * removes each finished one and continues the login once the set is empty. It stays null in
	 * other builds.
	 */
	private HashSet<String> pendingImages;

	/**
	 * Created on the first login click in hotel and solarium builds and reused on later clicks. It
	 * stays null otherwise, so LoginClubIdJob then receives null.
	 */
	private MediaCacheContentProvider imagesDownloadCallback;

	/**
	 * unique event id for all jobs used in this controller
	 */
	private String eventId = UUID.randomUUID().toString();
	/**
	 * When true, the username field takes a setup ID and the password field is hidden. The login2
	 * link toggles it.
	 */
	private boolean setupIdMode;
	/**
	 * Reply-to messenger for the RFID service; its handler ignores every message.
	 */
	private Messenger mUiMessenger;
	/**
	 * Set only in onServiceConnected, and lucy_send treats null as not connected.
	 */
	private Messenger mServiceMessenger;

	/**
	 * A logged-in user skips this screen and goes to MainActivity, unless the build is a testing
	 * one. Otherwise the layout is bound and the mode is chosen per build. Hotel and plain builds
	 * use setup ID, while kiosk builds use the configured default and show the mode toggle. Any
	 * previous session is then cleared before the stored credentials are filled in.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences.setLaunchSuccess();
		if (!BuildConfig.IS_TESTING.get() && preferences.isLoggedIn()) {
			BackgroundManager.getInstance().isLaunched();
			MainActivity.start(this);
			// Returns before setContentView and ButterKnife.bind, so none of the bound views exist
			// on this path.
			return;
		}
		setContentView(R.layout.activity_login);
		ButterKnife.bind(this);
		if (BuildConfig.IS_HOTEL_APP) {
			FlavorManager.getFlavorApp().initVideoThumb(this);
            setupIdMode = true;
        } else if (DigitalSignageApp.isKiosk) {
			setupIdMode = BuildConfig.LOGIN_PREFER_SETUP_ID;
			login2.setVisibility(View.VISIBLE);
		} else {
			setupIdMode = true;
		}
		// Must run after setupIdMode is chosen. Because it clears the fields, the stored username
		// and password are written back only afterwards.
		updateLogin2();
		tvPrivacyPolicy.setClickable(true);
		tvPrivacyPolicy.setLinkTextColor(ContextCompat.getColor(this, R.color.link_text_privacy));
		tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		tvPrivacyPolicy.setText(Html.fromHtml(getString(R.string.privacy_policy, "https://www.club-portal.example/de/agb/mobileApp")));
		// Logs off and clears the REST token and both playlists, so no earlier session stays
		// active while this screen is open.
		preferences.logoff();
		RestClient.getInstance().setToken(null);
		PlaylistManager.getInstance().setDefaultPlaylist(null);
		PlaylistManager.getInstance().setAltPlaylist(null, null);
		mUsername.setText(preferences.getUsername());
		mPassword.setText(preferences.getPassword());
	}

	/**
	 * Shows the send button, creates a main-looper reply messenger and binds to the RFID service
	 * by explicit package and class name. mServiceMessenger is set only later, when
	 * onServiceConnected runs, so a press right after binding still finds it null.
	 */
	private void bindToScale() {
		lucy_send.setVisibility(View.VISIBLE);
        mUiMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
			}
		});

		ServiceConnection serviceConn = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder service) {
				mServiceMessenger = new Messenger(service);
			}

			@Override public void onServiceDisconnected(ComponentName name) {

			}
		};

		Intent intent = new Intent();
		intent.setClassName("de.scale", "de.scale.rfid.RFIDService");
		bindService(intent, serviceConn, BIND_AUTO_CREATE);
	}

	/**
	 * Rebuilds the form for the current mode. Setup ID mode hides the password, ends input with
	 * Done and opts the field out of autofill on API 26 and above. The other mode shows the
	 * password, moves to it with Next and leaves autofill to the system. The link text always
	 * names the mode the user can switch to.
	 */
	private void updateLogin2() {
		if (setupIdMode) {
			mUsername.setText("");
			mUsername.setHint(R.string.setup_id);
			mUsername.setImeOptions(EditorInfo.IME_ACTION_DONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mUsername.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
			}
			mPassword.setVisibility(View.GONE);
			login2.setText(Html.fromHtml("<b><u>Login with username+password</u></b>"));
		} else {
			mUsername.setText("");
			mPassword.setText("");
			mUsername.setHint(R.string.username);
			mUsername.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mUsername.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
			}
			mPassword.setVisibility(View.VISIBLE);
			login2.setText(Html.fromHtml("<b><u>Login with Setup ID</u></b>"));
		}
	}

	/**
	 * Starts the login on the IME "done" action or on a pressed enter key.
	 */
	private boolean onDoneClick(int actionId, KeyEvent event) {
		// A keyboard Done gives IME_ACTION_DONE, and a hardware Enter gives a key-down event with
		// KEYCODE_ENTER; either one starts the login. The event can be null for keyboard actions,
		// hence the check.
		if (actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			onLoginButtonClick();
			return true;
		}
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();
        // Cancels in the background every job tagged with this screen's eventId once the activity
        // stops.
        DigitalSignageApp.getJobManager().cancelJobsInBackground(null, TagConstraint.ALL, eventId);
	}

	@OnEditorAction(R.id.username)
	boolean onEditorActionSetupIdClick(int actionId, KeyEvent event) {
		if (setupIdMode) {
			return onDoneClick(actionId, event);
		}
		return false;
	}

	@OnEditorAction(R.id.password)
	boolean onEditorActionPasswordClick(int actionId, KeyEvent event) {
		return onDoneClick(actionId, event);
	}

	@OnClick(R.id.login2)
	public void onLogin2Click() {
		setupIdMode = !setupIdMode;
		updateLogin2();
	}

	@OnClick(R.id.lucy_send)
	public void lucy_send() {
		if (mServiceMessenger == null) {
            Toast.makeText(this, "Service not connected", Toast.LENGTH_SHORT).show();
			bindToScale();
			return;
		}
		try {
			Message msg = Message.obtain();
			msg.replyTo = mUiMessenger;
			msg.what = 1;
			Bundle bundle = new Bundle();
			byte[] src = new byte[]{(byte) 0xAA, (byte) 0x09, (byte) 0x01, (byte) 0x02, (byte) 0x05, (byte) 0x61, (byte) 0xAA, (byte) 0x12, (byte) 0xFF, (byte) 0x38, (byte) 0x81};
			bundle.putByteArray("read", src);
			msg.setData(bundle);
			mServiceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.loginButton)
	public void onLoginButtonClick() {
		// is empty?
		if (mUsername.length() == 0) {
			return;
		}
		if (!setupIdMode && mPassword.length() == 0) {
			return;
		}
		mUsername.setEnabled(false);
		loginButton.setEnabled(false);
		SystemUtils.hideKeyboard(this);
		if (BuildConfig.IS_HOTEL_APP) {
            FlavorManager.getFlavorApp().initVideoThumb(this);
            // A new set is made on every click. The callback reads the field and not a captured
            // set, so it always works on the latest attempt's set.
            pendingImages = new HashSet<>();
			if (imagesDownloadCallback == null) {
				imagesDownloadCallback = new MediaCacheContentProviderAdapter() {
					@Override
					public void onCompleteNetwork(String uri, File cacheFile, boolean success) {
						if (pendingImages == null) {
							return;
						}
						pendingImages.remove(uri);
						// Login continues once the last pending image has finished, whatever the
						// success flag says.
						if (pendingImages.isEmpty()) {
							processToLogin();
						}
					}
				};
			}
			// show progress spinner
			progress_circle.setVisibility(View.VISIBLE);
			progress_loading.setVisibility(View.VISIBLE);
			progress_loading.setVisibility(View.VISIBLE);
		} else if (BuildConfig.IS_SOLARIUM_APP) {
			pendingImages = new HashSet<>();
			if (imagesDownloadCallback == null) {
				imagesDownloadCallback = new MediaCacheContentProviderAdapter() {
					@Override
					public void onCompleteNetwork(String uri, File cacheFile, boolean success) {
						if (pendingImages == null) {
							return;
						}
						pendingImages.remove(uri);
						if (pendingImages.isEmpty()) {
							processToLogin();
						}
					}
				};
			}
			// show progress spinner
			progress_circle.setVisibility(View.VISIBLE);
			progress_loading.setVisibility(View.VISIBLE);
			progress_loading.setVisibility(View.VISIBLE);
		}

		// In builds other than hotel and solarium, both pendingImages and imagesDownloadCallback
		// are still null here, because only those branches assign them.
		if (setupIdMode) {
            DigitalSignageApp.getJobManager().addJobInBackground(new LoginClubIdJob(
					mUsername.getText().toString(), pendingImages, imagesDownloadCallback, eventId));
		} else {
        	DigitalSignageApp.getJobManager().addJobInBackground(new LoginUsernamePassJob(
        			mUsername.getText().toString(), mPassword.getText().toString(), eventId));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoginUsernamePassEvent(LoginUsernamePassEvent event) {
		if (event.hasErrors(eventId)) {
			postError(event.getErrorMessage());
		} else {
			final LoginResult result = event.result;
			if (!Empty.is(result.error)) {
				postError(result.error);
			} else {
				if (!Empty.is(result.allowedProjects) && result.allowedProjects.size() == 1) {
					LoginActivitySelectPoi.start(this, result.allowedProjects.get(0).getId());
					enableControls();
				} else {
					LoginActivitySelectProject.start(this, result.allowedProjects);
					enableControls();
				}
			}
		}
	}

	/**
	 * Hides the progress views and unlocks the username field and login button, the two controls
	 * that onLoginButtonClick disables.
	 */
	private void enableControls() {
		progress_circle.setVisibility(View.GONE);
		progress_loading.setVisibility(View.GONE);
		progress_loading.setVisibility(View.GONE);
		mUsername.setEnabled(true);
		loginButton.setEnabled(true);
	}

	@Subscribe
	public void onLoginFromSetupIdEvent(final LoginClubIdEvent event) {
		if (event.hasErrors(eventId)) {
			runOnUiThread(() -> postError(event.getErrorMessage()));
		} else if (event.isSuccess()) {
			final LoginFromClubId clubLogin = event.result;
			// check images...
			if (!clubLogin.pendingDownloads) {
				processToLogin();
			}
			// else wait for imagesDownloadCallback -> pendingImages...
		}
	}

	/**
	 * Shared end point of both paths, reached either from the setup ID event or from the download
	 * callback.
	 */
	private void processToLogin() {
		BackgroundManager.getInstance().login(LoginActivity.this);
	}

	/**
	 * Unlocks the form, clears the stored login and posts the message as a MessageEvent on the
	 * default bus.
	 */
	private void postError(final String message) {
		enableControls();
		preferences.logoff();
		EventBus.getDefault().post(new MessageEvent(message));
	}

	/**
	 * Clears the task, so the login screen becomes the only activity in it.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
