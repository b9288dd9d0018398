/*
 * Copies a MusicStream into an Android Parcel and back. write sends an int handle and, the first
 * time an object is seen, its stream string; read consumes the same sequence. An
 * IdentityCollection ties handles to instances, so a repeated object is written as its handle only
 * and read back as the same instance. writeToParcel and CREATOR each start a fresh collection.
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MusicStream$$Parcelable
    implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.MusicStream>
{

    private de.lorletec.api.model.playlist.MusicStream musicStream$$2;

    public final static android.os.Parcelable.Creator<de.lorletec.api.model.playlist.MusicStream$$Parcelable> CREATOR = new Creator<de.lorletec.api.model.playlist.MusicStream$$Parcelable>() {


        @SuppressWarnings({
            "unchecked"
        })
        public de.lorletec.api.model.playlist.MusicStream$$Parcelable createFromParcel(android.os.Parcel parcel$$1) {
            return new de.lorletec.api.model.playlist.MusicStream$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        public de.lorletec.api.model.playlist.MusicStream$$Parcelable[] newArray(int size) {
            return new de.lorletec.api.model.playlist.MusicStream$$Parcelable[size] ;
        }

    }
    ;

    public MusicStream$$Parcelable(de.lorletec.api.model.playlist.MusicStream musicStream$$2) {
        this.musicStream$$2 = musicStream$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(musicStream$$2, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(de.lorletec.api.model.playlist.MusicStream obj$$1, android.os.Parcel parcel$$2, int flags, IdentityCollection identityMap$$3) {
        // A handle other than -1 means the object is already in the stream, so only that handle is
        // written.
        int handle$$4 = identityMap$$3 .getKey(obj$$1);
        if (handle$$4 != (-1)) {
            parcel$$2 .writeInt(handle$$4);
        } else {
            // The new handle precedes the field so read can register the instance under it.
            parcel$$2 .writeInt(identityMap$$3 .put(obj$$1));
            parcel$$2 .writeString(obj$$1.stream);
        }
    }

    public de.lorletec.api.model.playlist.MusicStream getParcel() {
        return musicStream$$2;
    }

    @SuppressWarnings({
        "unchecked"
    })
    public static de.lorletec.api.model.playlist.MusicStream read(android.os.Parcel parcel$$5, IdentityCollection identityMap$$6) {
        int resolvedId$$7 = parcel$$5 .readInt();
        // A known handle returns the existing instance, unless it is still reserved, which means
        // it is mid-build and reading stops with an exception.
        if (identityMap$$6 .containsKey(resolvedId$$7)) {
            if (identityMap$$6 .isReserved(resolvedId$$7)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((de.lorletec.api.model.playlist.MusicStream) identityMap$$6 .get(resolvedId$$7));
        }
        // The instance is placed in the map before its field is read.
        int reservation$$8 = identityMap$$6 .reserve();
        de.lorletec.api.model.playlist.MusicStream instance$$9 = new de.lorletec.api.model.playlist.MusicStream();
        identityMap$$6 .put(reservation$$8, instance$$9);
        instance$$9.stream = parcel$$5 .readString();
        // Registered under the streamed handle so later references resolve to it.
        identityMap$$6 .put(resolvedId$$7, instance$$9);
        return instance$$9;
    }

    public int describeContents() {
        return 0;
    }

}
