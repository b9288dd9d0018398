/*
 * Text overlay whose three text views all show the string resource given as the first argument. A
 * voice clip plays when that resource is the come-on string. Padding follows the playlist's
 * station count, and an optional second argument removes the dim background.
 */
package de.belvirel.ui.groupClass.overlays;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;

import com.alsavio.MP3Player;

import de.belvirel.R;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class ComeOnOverlay extends PlaylistOverlay {
	private static final String TAG = "DBG.ComeOnOverlay";

	@BindView(R.id.text)
	TextView text;

	@BindView(R.id.tips1)
	TextView tips1;
	@BindView(R.id.tips2)
	TextView tips2;

	private MP3Player voicePlayer;

	private final ColorDrawable bg;

	public ComeOnOverlay(ShowCompositorNew showCompositor, MP3Player voicePlayer, Playlist playlist,
						 LayoutInflater layoutInflater, ViewGroup contentFrame) {
		super(showCompositor, playlist, layoutInflater, contentFrame, R.layout.activity_playlist_tips);
		this.voicePlayer = voicePlayer;
		// root is already inflated by the super constructor, so its context is available here. The
		// drawable is built once and reused on every show.
		bg = new ColorDrawable(ContextCompat.getColor(root.getContext(), R.color.transparent_black_66));
	}

	@Override
	public void onShow(long dur, int... args) {
		super.onShow(dur, args);

		// The base class sets singleStation when the playlist has exactly one class item; that
		// case gets 32 dp padding on every side.
		if (singleStation) {
			root.setPadding(padding32, padding32, padding32, padding32);
		} else {
			root.setPadding(0, 0, 0, 0);
		}

		int resId = args[0];
		// A second argument of 1 shows the text without a background; a missing or other value
		// uses the shared colour drawable.
		if (args.length > 1 && args[1] == 1) {
			root.setBackground(null);
		} else {
			root.setBackground(bg);
		}

		if (resId == R.string.come_on) {
			voicePlayer.play("asset:///cmon.mp3");
		}
		tips1.setText(resId);
		tips2.setText(resId);
		text.setText(resId);
	}

}
