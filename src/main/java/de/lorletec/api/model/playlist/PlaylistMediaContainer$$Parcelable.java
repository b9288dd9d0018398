/*
 * Parcels a PlaylistMediaContainer as its identity key and, on first sighting in the pass, its
 * audio media. The nested media goes through PlaylistMedia$$Parcelable with the same
 * IdentityCollection. Keys for the container and its media therefore come from one map, and one
 * media object shared by several containers in a single parcel is written once and rebuilt as one
 * instance. writeToParcel and createFromParcel each begin with an empty map.
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PlaylistMediaContainer$$Parcelable implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.PlaylistMediaContainer> {

	public PlaylistMediaContainer$$Parcelable(PlaylistMediaContainer playlistMediaContainer$$0) {
		this.playlistMediaContainer$$0 = playlistMediaContainer$$0;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		write(playlistMediaContainer$$0, parcel$$0, flags, new IdentityCollection());
	}

	public static void write(PlaylistMediaContainer playlistMediaContainer$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
		int identity$$0 = identityMap$$0.getKey(playlistMediaContainer$$1);
		if(identity$$0 != -1) {
			parcel$$1.writeInt(identity$$0);
		} else {
			parcel$$1.writeInt(identityMap$$0.put(playlistMediaContainer$$1));
			// Passing identityMap$$0 on, rather than a new map, keeps the nested keys in step with
			// the read side.
			PlaylistMedia$$Parcelable.write(playlistMediaContainer$$1.audio, parcel$$1, flags$$0, identityMap$$0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public PlaylistMediaContainer getParcel() {
		return playlistMediaContainer$$0;
	}

	public static PlaylistMediaContainer read(Parcel parcel$$2, IdentityCollection identityMap$$2) {
		int key$$0 = parcel$$2.readInt();
		if (identityMap$$2.containsKey(key$$0)) {
			if(identityMap$$2.isReserved(key$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (PlaylistMediaContainer)identityMap$$2.get(key$$0);
			}
		} else {
			int realKey$$0 = identityMap$$2.reserve();
			PlaylistMediaContainer playlistMediaContainer$$0 = new PlaylistMediaContainer();
			// Registered before the nested read so the container takes its key slot first,
			// matching write, which puts the container in the map before writing audio.
			identityMap$$2.put(realKey$$0, playlistMediaContainer$$0);
			// Reads the nested media with the same map the write side used; if that media was
			// already read in this pass, the earlier instance is reused.
			playlistMediaContainer$$0.audio = PlaylistMedia$$Parcelable.read(parcel$$2, identityMap$$2);
			identityMap$$2.put(key$$0, playlistMediaContainer$$0);
				return playlistMediaContainer$$0;
		}
	}

	public static final Parcelable.Creator<PlaylistMediaContainer$$Parcelable> CREATOR = new Parcelable.Creator<PlaylistMediaContainer$$Parcelable>() {


			 @Override
			public de.lorletec.api.model.playlist.PlaylistMediaContainer$$Parcelable createFromParcel(Parcel parcel$$3) {
				return new de.lorletec.api.model.playlist.PlaylistMediaContainer$$Parcelable(read(parcel$$3, new IdentityCollection()));
			}

			@Override
			public de.lorletec.api.model.playlist.PlaylistMediaContainer$$Parcelable[] newArray(int size) {
				return new de.lorletec.api.model.playlist.PlaylistMediaContainer$$Parcelable[size];
			}
		};

	private PlaylistMediaContainer playlistMediaContainer$$0;
}
