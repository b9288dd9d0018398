/*
 * Intro overlay that fills its inflated layout with the playlist name and class timer settings,
 * fades out the activity's title view, and lists the stations. Once shown, the overlay is marked
 * visible by the base class until its hide runs. Repeated shows return early in the meantime, so
 * the root is not added to the frame twice.
 */
package de.belvirel.ui.groupClass.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import de.belvirel.R;
import de.belvirel.helper.AutosizeText;
import de.belvirel.model.playlist.Playlist;
import de.belvirel.ui.groupClass.newClass.ShowCompositorNew;
import de.lorletec.common.utils.Empty;

import java.util.Locale;

public class IntroOverlay extends PlaylistOverlay {

	@BindView(R.id.breaks)
	TextView breaks;

	@BindView(R.id.reps)
	TextView reps;

	@BindView(R.id.rest)
	TextView rest;

	@BindView(R.id.rounds)
	TextView rounds;

	@BindView(R.id.station)
	TextView station;

	@BindView(R.id.title)
	TextView title;

	@BindView(R.id.work)
	TextView work;

	private TextView titleText;

	public IntroOverlay(ShowCompositorNew showCompositor, Playlist playlist,
						LayoutInflater layoutInflater, ViewGroup contentFrame, TextView titleText) {
		super(showCompositor, playlist, layoutInflater, contentFrame, R.layout.activity_playlist_intro);
		this.titleText = titleText;
	}

	@Override
	public void onShow(long dur, int... args) {
		// visible is set when the base adds the content and cleared by the base onHide.
		if (visible) return;

		super.onShow(dur, args);

		// With goneAfterAnim set, the title becomes GONE when the fade ends, so it stops taking
		// layout space. Nothing here brings it back.
		alphaOut(titleText, 350, true);

		title.setText(playlist.name);

		AutosizeText.setMaxFontSizes2(work, rest,
				reps, rounds, breaks, station);

		// Locale.ROOT keeps the number format the same on every device; the label words are fixed
		// English text.
		work.setText(String.format(Locale.ROOT,
				"Work: %d sec",
				playlist.class_timer.work));
		rest.setText(String.format(Locale.ROOT,
				"Rest: %d sec",
				playlist.class_timer.rest));
		reps.setText(String.format(Locale.ROOT,
				"Exercises: %d",
				playlist.class_timer.sets));
		rounds.setText(String.format(Locale.ROOT,
				"Rounds: %d",
				playlist.class_timer.rounds));
		breaks.setText(String.format(Locale.ROOT,
				"Breaks: %d sec",
				playlist.class_timer.breakBetweenRounds));

		// With no class items, the station line is hidden and the method ends there.
		if (Empty.is(playlist.class_items)) {
			station.setVisibility(View.GONE);
			return;
		}

		int stations = playlist.class_items.size();
		StringBuilder sb = new StringBuilder("Stations: ");

		// For example, three items give "Stations: 1, 2, 3", and a single item gives "Station: 1".
		if (stations > 1) {
			for (int i = 0; i < stations; i++) {
				sb.append(i + 1);
				if (i < stations - 1) {
					sb.append(", ");
				}
			}
			station.setText(sb.toString());
		} else {
			station.setText("Station: 1");
		}
	}

}
