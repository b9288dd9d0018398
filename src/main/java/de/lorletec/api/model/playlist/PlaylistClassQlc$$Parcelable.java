/*
 * Wraps a PlaylistClassQlc so Android can pass it as a Parcelable, writing and reading its name
 * and token in one fixed order. Each write or read pass shares an IdentityCollection. An object
 * already seen in that pass is sent as its key alone, and the reader returns the instance it
 * already built for that key. writeToParcel and CREATOR each start a fresh collection, so this
 * sharing only spans one top-level parcel.
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PlaylistClassQlc$$Parcelable implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.PlaylistClassQlc> {

	public PlaylistClassQlc$$Parcelable(PlaylistClassQlc playlistClassQlc$$0) {
		this.playlistClassQlc$$0 = playlistClassQlc$$0;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		write(playlistClassQlc$$0, parcel$$0, flags, new IdentityCollection());
	}

	/**
	 * Writes the identity key first; only an object not yet seen in this pass adds its fields
	 * after it, and read must consume them in exactly this order.
	 */
	public static void write(PlaylistClassQlc playlistClassQlc$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
		int identity$$0 = identityMap$$0.getKey(playlistClassQlc$$1);
		if(identity$$0 != -1) {
			parcel$$1.writeInt(identity$$0);
		} else {
			parcel$$1.writeInt(identityMap$$0.put(playlistClassQlc$$1));
			parcel$$1.writeString(playlistClassQlc$$1.name);
			parcel$$1.writeString(playlistClassQlc$$1.token);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public PlaylistClassQlc getParcel() {
		return playlistClassQlc$$0;
	}

	public static PlaylistClassQlc read(Parcel parcel$$2, IdentityCollection identityMap$$2) {
		int key$$0 = parcel$$2.readInt();
		if (identityMap$$2.containsKey(key$$0)) {
			// A key that is still reserved belongs to an instance whose fields are being read
			// right now, so it cannot be handed out and reading stops.
			if(identityMap$$2.isReserved(key$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (PlaylistClassQlc)identityMap$$2.get(key$$0);
			}
		} else {
			// Registers the new instance before its fields are read, in step with write, which
			// registers the object before writing its fields.
			int realKey$$0 = identityMap$$2.reserve();
			PlaylistClassQlc playlistClassQlc$$0 = new PlaylistClassQlc();
			identityMap$$2.put(realKey$$0, playlistClassQlc$$0);
			playlistClassQlc$$0.name = parcel$$2.readString();
			playlistClassQlc$$0.token = parcel$$2.readString();
			// Maps the key read from the stream to the finished instance, so later back-references
			// with that key return this same object.
			identityMap$$2.put(key$$0, playlistClassQlc$$0);
				return playlistClassQlc$$0;
		}
	}

	public static final Parcelable.Creator<PlaylistClassQlc$$Parcelable> CREATOR = new Parcelable.Creator<PlaylistClassQlc$$Parcelable>() {


			 @Override
			public de.lorletec.api.model.playlist.PlaylistClassQlc$$Parcelable createFromParcel(Parcel parcel$$3) {
				return new de.lorletec.api.model.playlist.PlaylistClassQlc$$Parcelable(read(parcel$$3, new IdentityCollection()));
			}

			@Override
			public de.lorletec.api.model.playlist.PlaylistClassQlc$$Parcelable[] newArray(int size) {
				return new de.lorletec.api.model.playlist.PlaylistClassQlc$$Parcelable[size];
			}
		};

	private PlaylistClassQlc playlistClassQlc$$0;
}
