/*
 * Carries a PlaylistMedia through an Android Parcel as an identity key. For an object not yet seen
 * in the pass, its twelve fields follow the key. write and read must list the fields in the same
 * order and with matching types, because adding, removing or reordering one on only one side
 * shifts every later value. The IdentityCollection passed in lets the container's parcel code
 * share one map, so a media object referenced twice is sent once. CREATOR rebuilds the wrapper
 * from a parcel with a fresh map.
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import de.lorletec.api.model.common.MediaTypeApi;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PlaylistMedia$$Parcelable implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.PlaylistMedia> {

	public PlaylistMedia$$Parcelable(PlaylistMedia playlistMedia$$0) {
		this.playlistMedia$$0 = playlistMedia$$0;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		write(playlistMedia$$0, parcel$$0, flags, new IdentityCollection());
	}

	public static void write(PlaylistMedia playlistMedia$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
		// getKey returns -1 for media not yet in the map; put then assigns the key that is written
		// ahead of the fields.
		int identity$$0 = identityMap$$0.getKey(playlistMedia$$1);
		if(identity$$0 != -1) {
			parcel$$1.writeInt(identity$$0);
		} else {
			parcel$$1.writeInt(identityMap$$0.put(playlistMedia$$1));
			parcel$$1.writeFloat(playlistMedia$$1.duration);
			MediaTypeApi media_type = playlistMedia$$1.media_type;
			// The enum travels as its constant name, and null stays a null string, so read can
			// tell an absent type from a set one.
			parcel$$1.writeString(media_type == null ? null : media_type.name());
			parcel$$1.writeString(playlistMedia$$1.cloudinary_name);
			parcel$$1.writeInt(playlistMedia$$1.width);
			parcel$$1.writeString(playlistMedia$$1.attention);
			parcel$$1.writeString(playlistMedia$$1.id);
			parcel$$1.writeString(playlistMedia$$1.source);
			parcel$$1.writeString(playlistMedia$$1.training_tips);
			parcel$$1.writeString(playlistMedia$$1.title);
			parcel$$1.writeString(playlistMedia$$1.cloudinary_id);
			parcel$$1.writeString(playlistMedia$$1.deviceId);
			parcel$$1.writeInt(playlistMedia$$1.height);
		}
	}

	@Override
	public int describeContents() {
		// 0 states that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public PlaylistMedia getParcel() {
		return playlistMedia$$0;
	}

	public static PlaylistMedia read(Parcel parcel$$2, IdentityCollection identityMap$$2) {
		// The key either points to an instance already built in this pass or is a new one that
		// must be read field by field.
		int key$$0 = parcel$$2.readInt();
		if (identityMap$$2.containsKey(key$$0)) {
			// A reserved key means the object is needed while its own fields are still being read,
			// which cannot be resolved.
			if(identityMap$$2.isReserved(key$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			} else {
				return (PlaylistMedia)identityMap$$2.get(key$$0);
			}
		} else {
			int realKey$$0 = identityMap$$2.reserve();
			PlaylistMedia playlistMedia$$0 = new PlaylistMedia();
			identityMap$$2.put(realKey$$0, playlistMedia$$0);
			playlistMedia$$0.duration = parcel$$2.readFloat();
			String string$$0 = parcel$$2.readString();
			// Enum.valueOf throws IllegalArgumentException if the string names no MediaTypeApi
			// constant.
			playlistMedia$$0.media_type = string$$0 == null ? null : Enum.valueOf(MediaTypeApi.class, string$$0);
			playlistMedia$$0.cloudinary_name = parcel$$2.readString();
			playlistMedia$$0.width = parcel$$2.readInt();
			playlistMedia$$0.attention = parcel$$2.readString();
			playlistMedia$$0.id = parcel$$2.readString();
			playlistMedia$$0.source = parcel$$2.readString();
			playlistMedia$$0.training_tips = parcel$$2.readString();
			playlistMedia$$0.title = parcel$$2.readString();
			playlistMedia$$0.cloudinary_id = parcel$$2.readString();
			playlistMedia$$0.deviceId = parcel$$2.readString();
			playlistMedia$$0.height = parcel$$2.readInt();
			// Stores the finished media under the stream's key so later references resolve to this
			// instance.
			identityMap$$2.put(key$$0, playlistMedia$$0);
				return playlistMedia$$0;
		}
	}

	/**
	 * Android finds the reader through this static field, which must be named CREATOR.
	 */
	public static final Parcelable.Creator<PlaylistMedia$$Parcelable> CREATOR = new Parcelable.Creator<PlaylistMedia$$Parcelable>() {


			 @Override
			public de.lorletec.api.model.playlist.PlaylistMedia$$Parcelable createFromParcel(Parcel parcel$$3) {
				return new de.lorletec.api.model.playlist.PlaylistMedia$$Parcelable(read(parcel$$3, new IdentityCollection()));
			}

			@Override
			public de.lorletec.api.model.playlist.PlaylistMedia$$Parcelable[] newArray(int size) {
				return new de.lorletec.api.model.playlist.PlaylistMedia$$Parcelable[size];
			}
		};

	private PlaylistMedia playlistMedia$$0;
}
