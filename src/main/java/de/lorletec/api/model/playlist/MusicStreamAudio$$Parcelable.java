/*
 * Copies a MusicStreamAudio into an Android Parcel and back. write sends an int handle, then, for
 * an object not yet seen, cloudinary_name followed by cloudinary_id; read takes them in the same
 * order, so swapping either side would mix the two strings up. url is not written, so a rebuilt
 * instance computes it again in getUrl. An IdentityCollection lets a repeated object travel as its
 * handle only.
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MusicStreamAudio$$Parcelable
    implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.MusicStreamAudio>
{

    private de.lorletec.api.model.playlist.MusicStreamAudio musicStreamAudio$$2;

    public final static android.os.Parcelable.Creator<de.lorletec.api.model.playlist.MusicStreamAudio$$Parcelable> CREATOR = new Creator<de.lorletec.api.model.playlist.MusicStreamAudio$$Parcelable>() {


        @SuppressWarnings({
            "unchecked"
        })
        public de.lorletec.api.model.playlist.MusicStreamAudio$$Parcelable createFromParcel(android.os.Parcel parcel$$1) {
            return new de.lorletec.api.model.playlist.MusicStreamAudio$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        public de.lorletec.api.model.playlist.MusicStreamAudio$$Parcelable[] newArray(int size) {
            return new de.lorletec.api.model.playlist.MusicStreamAudio$$Parcelable[size] ;
        }

    }
    ;

    public MusicStreamAudio$$Parcelable(de.lorletec.api.model.playlist.MusicStreamAudio musicStreamAudio$$2) {
        this.musicStreamAudio$$2 = musicStreamAudio$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(musicStreamAudio$$2, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(de.lorletec.api.model.playlist.MusicStreamAudio obj$$1, android.os.Parcel parcel$$2, int flags, IdentityCollection identityMap$$3) {
        // A handle other than -1 means the object was already written, so only the handle goes
        // out.
        int handle$$4 = identityMap$$3 .getKey(obj$$1);
        if (handle$$4 != (-1)) {
            parcel$$2 .writeInt(handle$$4);
        } else {
            // put assigns the new handle, which the reader uses to register this instance.
            parcel$$2 .writeInt(identityMap$$3 .put(obj$$1));
            parcel$$2 .writeString(obj$$1.cloudinary_name);
            parcel$$2 .writeString(obj$$1.cloudinary_id);
        }
    }

    public de.lorletec.api.model.playlist.MusicStreamAudio getParcel() {
        return musicStreamAudio$$2;
    }

    @SuppressWarnings({
        "unchecked"
    })
    public static de.lorletec.api.model.playlist.MusicStreamAudio read(android.os.Parcel parcel$$5, IdentityCollection identityMap$$6) {
        int resolvedId$$7 = parcel$$5 .readInt();
        // A known handle yields the existing instance; a still-reserved one means it is mid-build
        // and reading stops.
        if (identityMap$$6 .containsKey(resolvedId$$7)) {
            if (identityMap$$6 .isReserved(resolvedId$$7)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((de.lorletec.api.model.playlist.MusicStreamAudio) identityMap$$6 .get(resolvedId$$7));
        }
        // The instance is reserved and mapped before its fields are filled.
        int reservation$$8 = identityMap$$6 .reserve();
        de.lorletec.api.model.playlist.MusicStreamAudio instance$$9 = new de.lorletec.api.model.playlist.MusicStreamAudio();
        identityMap$$6 .put(reservation$$8, instance$$9);
        instance$$9.cloudinary_name = parcel$$5 .readString();
        instance$$9.cloudinary_id = parcel$$5 .readString();
        // Registered under the streamed handle so later references resolve here.
        identityMap$$6 .put(resolvedId$$7, instance$$9);
        return instance$$9;
    }

    public int describeContents() {
        return 0;
    }

}
