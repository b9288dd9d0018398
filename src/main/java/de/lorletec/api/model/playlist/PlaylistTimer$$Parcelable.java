/*
 * Moves a PlaylistTimer through an Android Parcel as an identity key followed by its seven int
 * settings. write and read walk the fields in one fixed order: rest, intervals, sets, work, intro,
 * breakBetweenRounds, rounds. This differs from the declaration order in PlaylistTimer, so any
 * change must be made to both lists together. A timer seen earlier in the same pass is written as
 * its key alone and read back as the same instance.
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PlaylistTimer$$Parcelable implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.PlaylistTimer> {

	public PlaylistTimer$$Parcelable(PlaylistTimer playlistTimer$$0) {
		this.playlistTimer$$0 = playlistTimer$$0;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		write(playlistTimer$$0, parcel$$0, flags, new IdentityCollection());
	}

	public static void write(PlaylistTimer playlistTimer$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
		// getKey returns -1 for a timer not yet in the map; put then assigns its key, which is
		// written ahead of the fields.
		int identity$$0 = identityMap$$0.getKey(playlistTimer$$1);
		if(identity$$0 != -1) {
			parcel$$1.writeInt(identity$$0);
		} else {
			parcel$$1.writeInt(identityMap$$0.put(playlistTimer$$1));
			parcel$$1.writeInt(playlistTimer$$1.rest);
			parcel$$1.writeInt(playlistTimer$$1.intervals);
			parcel$$1.writeInt(playlistTimer$$1.sets);
			parcel$$1.writeInt(playlistTimer$$1.work);
			parcel$$1.writeInt(playlistTimer$$1.intro);
			parcel$$1.writeInt(playlistTimer$$1.breakBetweenRounds);
			parcel$$1.writeInt(playlistTimer$$1.rounds);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public PlaylistTimer getParcel() {
		return playlistTimer$$0;
	}

	public static PlaylistTimer read(Parcel parcel$$2, IdentityCollection identityMap$$2) {
		int key$$0 = parcel$$2.readInt();
		if (identityMap$$2.containsKey(key$$0)) {
			// A reserved key belongs to a timer whose fields are still being read; reaching it
			// again would need that unfinished object, so reading stops with an exception.
			if(identityMap$$2.isReserved(key$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (PlaylistTimer)identityMap$$2.get(key$$0);
			}
		} else {
			int realKey$$0 = identityMap$$2.reserve();
			PlaylistTimer playlistTimer$$0 = new PlaylistTimer();
			identityMap$$2.put(realKey$$0, playlistTimer$$0);
			playlistTimer$$0.rest = parcel$$2.readInt();
			playlistTimer$$0.intervals = parcel$$2.readInt();
			playlistTimer$$0.sets = parcel$$2.readInt();
			playlistTimer$$0.work = parcel$$2.readInt();
			playlistTimer$$0.intro = parcel$$2.readInt();
			playlistTimer$$0.breakBetweenRounds = parcel$$2.readInt();
			playlistTimer$$0.rounds = parcel$$2.readInt();
			// Stores the finished timer under the key from the stream so later back-references
			// resolve to it.
			identityMap$$2.put(key$$0, playlistTimer$$0);
				return playlistTimer$$0;
		}
	}

	/**
	 * Android requires this static field to be named CREATOR; it rebuilds the wrapper using a
	 * fresh IdentityCollection.
	 */
	public static final Parcelable.Creator<PlaylistTimer$$Parcelable> CREATOR = new Parcelable.Creator<PlaylistTimer$$Parcelable>() {


			 @Override
			public de.lorletec.api.model.playlist.PlaylistTimer$$Parcelable createFromParcel(Parcel parcel$$3) {
				return new de.lorletec.api.model.playlist.PlaylistTimer$$Parcelable(read(parcel$$3, new IdentityCollection()));
			}

			@Override
			public de.lorletec.api.model.playlist.PlaylistTimer$$Parcelable[] newArray(int size) {
				return new de.lorletec.api.model.playlist.PlaylistTimer$$Parcelable[size];
			}
		};

	private PlaylistTimer playlistTimer$$0;
}
