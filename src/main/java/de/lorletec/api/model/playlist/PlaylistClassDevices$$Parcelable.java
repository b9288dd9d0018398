/*
 * Copies a PlaylistClassDevices into an Android Parcel and back. After the int handle, a
 * first-seen object writes kiosk_device, then the devices list as a size followed by each string,
 * then qlcp through PlaylistClassQlc$$Parcelable with the same identityMap. read consumes the same
 * order, so shared instances across nested objects keep one identity. A null list is sent as size
 * -1 and read back as null, while an empty list is sent as 0 and read back as an empty ArrayList.
 * For example, ["a","b"] goes out as 2, "a", "b".
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PlaylistClassDevices$$Parcelable
    implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.PlaylistClassDevices>
{

    private de.lorletec.api.model.playlist.PlaylistClassDevices playlistClassDevices$$2;

    public final static android.os.Parcelable.Creator<de.lorletec.api.model.playlist.PlaylistClassDevices$$Parcelable> CREATOR = new Creator<de.lorletec.api.model.playlist.PlaylistClassDevices$$Parcelable>() {


        @SuppressWarnings({
            "unchecked"
        })
        public de.lorletec.api.model.playlist.PlaylistClassDevices$$Parcelable createFromParcel(android.os.Parcel parcel$$1) {
            return new de.lorletec.api.model.playlist.PlaylistClassDevices$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        public de.lorletec.api.model.playlist.PlaylistClassDevices$$Parcelable[] newArray(int size) {
            return new de.lorletec.api.model.playlist.PlaylistClassDevices$$Parcelable[size] ;
        }

    }
    ;

    public PlaylistClassDevices$$Parcelable(de.lorletec.api.model.playlist.PlaylistClassDevices playlistClassDevices$$2) {
        this.playlistClassDevices$$2 = playlistClassDevices$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(playlistClassDevices$$2, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(de.lorletec.api.model.playlist.PlaylistClassDevices obj$$1, android.os.Parcel parcel$$2, int flags, IdentityCollection identityMap$$3) {
        int handle$$4 = identityMap$$3 .getKey(obj$$1);
        // A handle other than -1 means the object is already in the stream, so only that handle is
        // written.
        if (handle$$4 != (-1)) {
            parcel$$2 .writeInt(handle$$4);
        } else {
            // The new handle goes first so read can register the instance before its fields.
            parcel$$2 .writeInt(identityMap$$3 .put(obj$$1));
            parcel$$2 .writeString(obj$$1.kiosk_device);
            // -1 marks a null list, keeping null distinct from an empty one.
            if (obj$$1.devices == null) {
                parcel$$2 .writeInt(-1);
            } else {
                parcel$$2 .writeInt(obj$$1.devices.size());
                java.util.Iterator<String> iter$$6 = obj$$1.devices.iterator();
                while (iter$$6 .hasNext()) {
                    parcel$$2 .writeString(((String) iter$$6 .next()));
                }
            }
            // Passing the same identityMap lets qlcp share handles with the outer object.
            de.lorletec.api.model.playlist.PlaylistClassQlc$$Parcelable.write(obj$$1.qlcp, parcel$$2, flags, identityMap$$3);
        }
    }

    public de.lorletec.api.model.playlist.PlaylistClassDevices getParcel() {
        return playlistClassDevices$$2;
    }

    @SuppressWarnings({
        "unchecked"
    })
    public static de.lorletec.api.model.playlist.PlaylistClassDevices read(android.os.Parcel parcel$$8, IdentityCollection identityMap$$9) {
        int resolvedId$$10 = parcel$$8 .readInt();
        // A known handle returns the existing instance; a reserved one is still being built, so
        // reading stops with an exception.
        if (identityMap$$9 .containsKey(resolvedId$$10)) {
            if (identityMap$$9 .isReserved(resolvedId$$10)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((de.lorletec.api.model.playlist.PlaylistClassDevices) identityMap$$9 .get(resolvedId$$10));
        }
        // The instance is mapped before its fields are read, so nested reads can see its
        // reservation.
        int reservation$$11 = identityMap$$9 .reserve();
        de.lorletec.api.model.playlist.PlaylistClassDevices instance$$12 = new de.lorletec.api.model.playlist.PlaylistClassDevices();
        identityMap$$9 .put(reservation$$11, instance$$12);
        instance$$12.kiosk_device = parcel$$8 .readString();
        int length$$13 = parcel$$8 .readInt();
        java.util.ArrayList<String> list$$14;
        // A negative length restores null; zero gives an empty list.
        if (length$$13 < 0) {
            list$$14 = null;
        } else {
            list$$14 = new java.util.ArrayList<String>(length$$13);
            for (int i$$15 = 0; i$$15 < length$$13; i$$15++) {
                list$$14 .add(parcel$$8 .readString());
            }
        }
        instance$$12.devices = list$$14;
        // Must follow the devices list, mirroring the write order.
        instance$$12.qlcp = de.lorletec.api.model.playlist.PlaylistClassQlc$$Parcelable.read(parcel$$8, identityMap$$9);
        // Registered under the streamed handle for later references.
        identityMap$$9 .put(resolvedId$$10, instance$$12);
        return instance$$12;
    }

    public int describeContents() {
        return 0;
    }

}
