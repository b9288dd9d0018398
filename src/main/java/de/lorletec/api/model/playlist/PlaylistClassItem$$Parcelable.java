/*
 * Copies a PlaylistClassItem into an Android Parcel and back. After the int handle, a first-seen
 * object writes livestreamUrl, the devices list, different_sets, index, the videos list, title and
 * seats, and read takes them in exactly that order. Lists go out as a size followed by their
 * elements, with -1 standing for null. Each PlaylistMedia goes through PlaylistMedia$$Parcelable
 * using the same identityMap, so a media object appearing twice is sent once and read back as one
 * instance. The boolean travels as an int, 1 for true and 0 for false.
 */
package de.lorletec.api.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class PlaylistClassItem$$Parcelable
    implements Parcelable, ParcelWrapper<de.lorletec.api.model.playlist.PlaylistClassItem>
{

    private de.lorletec.api.model.playlist.PlaylistClassItem playlistClassItem$$2;

    public final static android.os.Parcelable.Creator<de.lorletec.api.model.playlist.PlaylistClassItem$$Parcelable> CREATOR = new Creator<de.lorletec.api.model.playlist.PlaylistClassItem$$Parcelable>() {


        @SuppressWarnings({
            "unchecked"
        })
        public de.lorletec.api.model.playlist.PlaylistClassItem$$Parcelable createFromParcel(android.os.Parcel parcel$$1) {
            return new de.lorletec.api.model.playlist.PlaylistClassItem$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        public de.lorletec.api.model.playlist.PlaylistClassItem$$Parcelable[] newArray(int size) {
            return new de.lorletec.api.model.playlist.PlaylistClassItem$$Parcelable[size] ;
        }

    }
    ;

    public PlaylistClassItem$$Parcelable(de.lorletec.api.model.playlist.PlaylistClassItem playlistClassItem$$2) {
        this.playlistClassItem$$2 = playlistClassItem$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(playlistClassItem$$2, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(de.lorletec.api.model.playlist.PlaylistClassItem obj$$1, android.os.Parcel parcel$$2, int flags, IdentityCollection identityMap$$3) {
        int handle$$4 = identityMap$$3 .getKey(obj$$1);
        // A handle other than -1 means the object was already written, so only the handle goes
        // out.
        if (handle$$4 != (-1)) {
            parcel$$2 .writeInt(handle$$4);
        } else {
            // The new handle precedes the fields so read can register the instance first.
            parcel$$2 .writeInt(identityMap$$3 .put(obj$$1));
            parcel$$2 .writeString(obj$$1.livestreamUrl);
            // -1 marks a null devices list; an empty list writes 0 and no strings.
            if (obj$$1.devices == null) {
                parcel$$2 .writeInt(-1);
            } else {
                parcel$$2 .writeInt(obj$$1.devices.size());
                java.util.Iterator<String> iter$$5 = obj$$1.devices.iterator();
                while (iter$$5 .hasNext()) {
                    parcel$$2 .writeString(((String) iter$$5 .next()));
                }
            }
            // The boolean becomes 1 or 0; read treats only 1 as true.
            parcel$$2 .writeInt((obj$$1.different_sets? 1 : 0));
            parcel$$2 .writeInt(obj$$1.index);
            // Same size-prefix scheme as devices, with -1 for a null videos list.
            if (obj$$1.videos == null) {
                parcel$$2 .writeInt(-1);
            } else {
                parcel$$2 .writeInt(obj$$1.videos.size());
                java.util.Iterator<de.lorletec.api.model.playlist.PlaylistMedia> iter$$17 = obj$$1.videos.iterator();
                while (iter$$17 .hasNext()) {
                    // Sharing identityMap lets a repeated PlaylistMedia be written as a handle
                    // only.
                    de.lorletec.api.model.playlist.PlaylistMedia$$Parcelable.write(((de.lorletec.api.model.playlist.PlaylistMedia) iter$$17 .next()), parcel$$2, flags, identityMap$$3);
                }
            }
            parcel$$2 .writeString(obj$$1.title);
            parcel$$2 .writeInt(obj$$1.seats);
        }
    }

    public de.lorletec.api.model.playlist.PlaylistClassItem getParcel() {
        return playlistClassItem$$2;
    }

    @SuppressWarnings({
        "unchecked"
    })
    public static de.lorletec.api.model.playlist.PlaylistClassItem read(android.os.Parcel parcel$$18, IdentityCollection identityMap$$19) {
        int resolvedId$$20 = parcel$$18 .readInt();
        // A known handle returns the existing instance; a reserved one is still being built, so
        // reading stops with an exception.
        if (identityMap$$19 .containsKey(resolvedId$$20)) {
            if (identityMap$$19 .isReserved(resolvedId$$20)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((de.lorletec.api.model.playlist.PlaylistClassItem) identityMap$$19 .get(resolvedId$$20));
        }
        // Reserved and mapped before the fields are read, so nested reads see it.
        int reservation$$21 = identityMap$$19 .reserve();
        de.lorletec.api.model.playlist.PlaylistClassItem instance$$22 = new de.lorletec.api.model.playlist.PlaylistClassItem();
        identityMap$$19 .put(reservation$$21, instance$$22);
        instance$$22.livestreamUrl = parcel$$18 .readString();
        int length$$23 = parcel$$18 .readInt();
        java.util.ArrayList<String> list$$24;
        // A negative length gives null; for example 0 gives an empty list and 2 reads two strings.
        if (length$$23 < 0) {
            list$$24 = null;
        } else {
            list$$24 = new java.util.ArrayList<String>(length$$23);
            for (int i$$25 = 0; i$$25 < length$$23; i$$25++) {
                list$$24 .add(parcel$$18 .readString());
            }
        }
        instance$$22.devices = list$$24;
        // Any value other than 1 reads as false.
        instance$$22.different_sets = (parcel$$18 .readInt() == 1);
        instance$$22.index = parcel$$18 .readInt();
        int length$$26 = parcel$$18 .readInt();
        java.util.ArrayList<de.lorletec.api.model.playlist.PlaylistMedia> list$$27;
        // Same null and empty handling as the devices list above.
        if (length$$26 < 0) {
            list$$27 = null;
        } else {
            list$$27 = new java.util.ArrayList<de.lorletec.api.model.playlist.PlaylistMedia>(length$$26);
            for (int i$$28 = 0; i$$28 < length$$26; i$$28++) {
                // Each element is read through the shared map, so repeated handles return the same
                // PlaylistMedia.
                list$$27 .add(de.lorletec.api.model.playlist.PlaylistMedia$$Parcelable.read(parcel$$18, identityMap$$19));
            }
        }
        instance$$22.videos = list$$27;
        instance$$22.title = parcel$$18 .readString();
        instance$$22.seats = parcel$$18 .readInt();
        // Registered under the streamed handle so later references resolve here.
        identityMap$$19 .put(resolvedId$$20, instance$$22);
        return instance$$22;
    }

    public int describeContents() {
        return 0;
    }

}
