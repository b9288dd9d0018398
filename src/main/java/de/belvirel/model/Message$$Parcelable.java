/*
 * Parcelable wrapper that writes and reads a Message through an Android Parcel. It uses Parceler's
 * IdentityCollection, so a Message met twice in one parcel is written once and comes back as the
 * same instance. CREATOR calls read with a fresh identity map, writeToParcel calls write with one,
 * and getParcel hands back the wrapped Message.
 */
package de.belvirel.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Message$$Parcelable
    implements Parcelable, ParcelWrapper<de.belvirel.model.Message>
{

    private de.belvirel.model.Message message$$0;
    public static final Creator<de.belvirel.model.Message$$Parcelable> CREATOR = new Creator<de.belvirel.model.Message$$Parcelable>() {


        public de.belvirel.model.Message$$Parcelable createFromParcel(Parcel parcel$$2) {
            return new de.belvirel.model.Message$$Parcelable(de.belvirel.model.Message$$Parcelable.read(parcel$$2, new IdentityCollection()));
        }

        public de.belvirel.model.Message$$Parcelable[] newArray(int size) {
            return new de.belvirel.model.Message$$Parcelable[size] ;
        }

    }
    ;

    public Message$$Parcelable(de.belvirel.model.Message message$$2) {
        message$$0 = message$$2;
    }

    public int describeContents() {
        return  0 ;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        de.belvirel.model.Message$$Parcelable.write(message$$0, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(de.belvirel.model.Message message$$1, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // If this Message was already written, only its identity key is written. Otherwise a new
        // key is written, followed by stop, start, _id and message, an order that read must mirror
        // exactly.
        int identity$$0 = identityMap$$0 .getKey(message$$1);
        if (identity$$0 != -1 ) {
            parcel$$1 .writeInt(identity$$0);
        } else {
            parcel$$1 .writeInt(identityMap$$0 .put(message$$1));
            parcel$$1 .writeString(message$$1 .stop);
            parcel$$1 .writeString(message$$1 .start);
            parcel$$1 .writeString(message$$1 ._id);
            parcel$$1 .writeString(message$$1 .message);
        }
    }

    public de.belvirel.model.Message getParcel() {
        return message$$0;
    }

    public static de.belvirel.model.Message read(Parcel parcel$$3, IdentityCollection identityMap$$1) {
        int identity$$1 = parcel$$3 .readInt();
        // A known key returns the earlier instance. A key that is still only reserved means the
        // object refers back to itself while being built, which read cannot resolve, so it throws.
        if (identityMap$$1 .containsKey(identity$$1)) {
            if (identityMap$$1 .isReserved(identity$$1)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((de.belvirel.model.Message) identityMap$$1 .get(identity$$1));
        } else {
            // A slot is reserved and filled with the empty Message before its fields are read, so
            // nested references can be detected. The finished object is then also stored under the
            // key read from the parcel.
            int key$$3 = identityMap$$1 .reserve();
            de.belvirel.model.Message message$$4 = new de.belvirel.model.Message();
            identityMap$$1 .put(key$$3, message$$4);
            message$$4 .stop = parcel$$3 .readString();
            message$$4 .start = parcel$$3 .readString();
            message$$4 ._id = parcel$$3 .readString();
            message$$4 .message = parcel$$3 .readString();
            identityMap$$1 .put(identity$$1, message$$4);
            return message$$4;
        }
    }

}
