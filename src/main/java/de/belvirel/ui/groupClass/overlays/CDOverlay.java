/*
 * Countdown overlay that inflates its layout into the content frame, sets up and starts the
 * countdown view from positional int arguments, and plays a matching voice clip. Before showing,
 * getDuration can cut five seconds off when the heart-rate overlay reports a connected device. It
 * does this by rewriting the argument array in place, which is the same array the task later
 * passes to onShow. Pause, resume and release are forwarded to the countdown view, and release
 * drops it so later calls do nothing.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import butterknife.BindView;

import com.alsavio.MP3Player;

import de.belvirel.R;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;
import de.lorletec.common.view.CountDownNewView;

public class CDOverlay extends PlaylistOverlay {
	private static final String TAG = "DBG.CDOverlay";

	@BindView(R.id.cd)
	CountDownNewView cd;

	private MP3Player voicePlayer;
	private HrOverlay overlayHr;

	public CDOverlay(ShowCompositorNew showCompositor, MP3Player voicePlayer,
					 LayoutInflater layoutInflater, ViewGroup contentFrame,
					 HrOverlay overlayHr) {
		super(showCompositor, layoutInflater, contentFrame, R.layout.activity_playlist_cd);
		this.voicePlayer = voicePlayer;
		this.overlayHr = overlayHr;
	}

	@Override
	public void onShow(long dur, int... args) {
		super.onShow(dur, args);

		// Argument layout: 0 id, 1 start colour, 2 end colour, 3 and 4 countdown from and to, 5
		// and 6 range start and end, and an optional 7.
		int id = args[0];
		int colorStart = args[1];
		int colorEnd = args[2];
		int cdFrom = args[3];
		int cdTo = args[4];
		int rangeStart = args[5];
		int rangeEnd = args[6];
		if (args.length > 7) {
			int colorFinish = args[7];
			// A value of 1 in slot 7 is the flag that getDuration checks, not a colour, so it is
			// skipped here, as is a value equal to id.
			if (colorFinish != 1 && colorFinish != id) {
				cd.setColorFinish(colorFinish, 0);
				// For example, with range 10 to 15 the difference is 5, so the five-second clip
				// plays.
				if (rangeEnd - rangeStart == 5) {
					voicePlayer.play("asset:///countdown5.mp3");
				}
			}
		}

		cd.setColors(colorStart, colorStart, colorEnd);
		// The duration arrives in milliseconds and is passed in whole seconds, so 10500 becomes
		// 10.
		cd.start(cdFrom, cdTo, rangeStart, rangeEnd, (int) (dur / 1000L), id);

		// The id also chooses the voice clip; only ids 10, 4 and 5 have one, and other ids play
		// nothing.
		if (id == 10) {
			voicePlayer.play("asset:///countdown10.mp3");
		} else if (id == 4) {
			voicePlayer.play("asset:///countdown4.mp3");
		} else if (id == 5) {
			voicePlayer.play("asset:///countdown5.mp3");
		}
	}

	/**
	 * When a heart rate device is connected, the countdown
	 * is shortened by five seconds.
	 */
	@Override
	public long getDuration(long existingDuration, int... args) {
		// Only runs when slot 7 holds the flag 1. For example, with cdTo 10, rangeEnd 10 and 10000
		// ms, the result is 5, 5 and 5000. Returning -1 keeps the existing duration.
		if (args.length > 7 && args[7] == 1) {
			if (overlayHr != null && overlayHr.isHrConnected()) {
				int cdTo = args[4];
				int rangeEnd = args[6];

				args[4] = cdTo - 5;
				args[6] = rangeEnd - 5;
				return existingDuration - 5000;
			}
		}
		return -1;
	}

	@Override
	protected void onHide() {
		super.onHide();
		// cd is null after release, so every forwarder checks it first.
		if (cd != null) {
			cd.release();
		}
	}

	@Override
	public void pause() {
		if (cd != null) {
			cd.pause();
		}
	}

	@Override
	public void resume() {
		if (cd != null) {
			cd.resume();
		}
	}

	@Override
	public void release() {
		if (cd != null) {
			cd.release();
			cd = null;
		}
	}

}
