/*
 * Shows the stop screen of a playlist. On showing, it plays one of two voice clips picked by
 * args[0]. It then sets the padding of the inherited root view, padding32 on every side when
 * singleStation is set and none otherwise.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.alsavio.MP3Player;

import de.belvirel.R;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;

public class StopOverlay extends PlaylistOverlay {
	private MP3Player voicePlayer;

	public StopOverlay(ShowCompositorNew showCompositor, MP3Player voicePlayer, Playlist playlist,
					   LayoutInflater inflater, ViewGroup container) {
		super(showCompositor, playlist, inflater, container, R.layout.activity_playlist_stop);
		this.voicePlayer = voicePlayer;
	}

    @Override
	public void onShow(long dur, int... args) {
		super.onShow(dur, args);
		// args must hold at least one value. A value of 1 plays break.mp3, and any other value
		// plays rest.mp3.
		if (args[0] == 1) {
			voicePlayer.play("asset:///break.mp3");
		} else {
			voicePlayer.play("asset:///rest.mp3");
		}

        // The padding is set on every show, so a layout left from an earlier show does not carry
        // over.
        if (singleStation) {
            root.setPadding(padding32, padding32, padding32, padding32);
        } else {
            root.setPadding(0, 0, 0, 0);
        }
    }
}
