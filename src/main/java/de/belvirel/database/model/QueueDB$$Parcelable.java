/*
 * Wraps one QueueDB for Android parcels: writeToParcel and CREATOR delegate to the static write
 * and read. Both share an IdentityCollection, so an instance met twice in one parcel is written
 * once and read back as the same object. Four fields travel: roomId, room and patient as strings,
 * then added as a long.
 */
package de.belvirel.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper for QueueDB (in the shape of the other checked-in $$Parcelable classes, as
 * Parceler's processor does not run in this build); QueueFragmentImpl passes entries through
 * Parcels.wrap/unwrap.
 */
public class QueueDB$$Parcelable
    implements Parcelable, ParcelWrapper<de.belvirel.database.model.QueueDB>
{

    private de.belvirel.database.model.QueueDB queueDB$$0;
    public static final Creator<de.belvirel.database.model.QueueDB$$Parcelable> CREATOR = new Creator<de.belvirel.database.model.QueueDB$$Parcelable>() {


        public de.belvirel.database.model.QueueDB$$Parcelable createFromParcel(Parcel parcel$$2) {
            // Each read starts with a fresh IdentityCollection, so identity keys only match within
            // one parcel read.
            return new de.belvirel.database.model.QueueDB$$Parcelable(de.belvirel.database.model.QueueDB$$Parcelable.read(parcel$$2, new IdentityCollection()));
        }

        public de.belvirel.database.model.QueueDB$$Parcelable[] newArray(int size) {
            return new de.belvirel.database.model.QueueDB$$Parcelable[size] ;
        }

    }
    ;

    public QueueDB$$Parcelable(de.belvirel.database.model.QueueDB queueDB$$2) {
        queueDB$$0 = queueDB$$2;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return  0 ;
    }

    public void writeToParcel(Parcel parcel$$0, int flags) {
        de.belvirel.database.model.QueueDB$$Parcelable.write(queueDB$$0, parcel$$0, flags, new IdentityCollection());
    }

    /**
     * A repeated instance writes only its key. The field order here must match read exactly.
     */
    public static void write(de.belvirel.database.model.QueueDB queueDB$$1, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
        // getKey gives -1 for an instance not yet written in this parcel.
        int identity$$0 = identityMap$$0 .getKey(queueDB$$1);
        if (identity$$0 != -1 ) {
            parcel$$1 .writeInt(identity$$0);
        } else {
            // put assigns a new key, which goes first so read can tell a full record from a back
            // reference.
            parcel$$1 .writeInt(identityMap$$0 .put(queueDB$$1));
            parcel$$1 .writeString(queueDB$$1 .roomId);
            parcel$$1 .writeString(queueDB$$1 .room);
            parcel$$1 .writeString(queueDB$$1 .patient);
            parcel$$1 .writeLong(queueDB$$1 .added);
        }
    }

    public de.belvirel.database.model.QueueDB getParcel() {
        return queueDB$$0;
    }

    public static de.belvirel.database.model.QueueDB read(Parcel parcel$$3, IdentityCollection identityMap$$1) {
        // The first int is always the identity key, both for a full record and for a repeat.
        int identity$$1 = parcel$$3 .readInt();
        if (identityMap$$1 .containsKey(identity$$1)) {
            // A reserved key means that instance is still being built, so a reference back to it
            // cannot be resolved.
            if (identityMap$$1 .isReserved(identity$$1)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((de.belvirel.database.model.QueueDB) identityMap$$1 .get(identity$$1));
        } else {
            // The new object is stored under a reserved key before its fields are read, and under
            // the parcel's key afterwards, so later references to that key return this same
            // object.
            int key$$3 = identityMap$$1 .reserve();
            de.belvirel.database.model.QueueDB queueDB$$4 = new de.belvirel.database.model.QueueDB();
            identityMap$$1 .put(key$$3, queueDB$$4);
            queueDB$$4 .roomId = parcel$$3 .readString();
            queueDB$$4 .room = parcel$$3 .readString();
            queueDB$$4 .patient = parcel$$3 .readString();
            queueDB$$4 .added = parcel$$3 .readLong();
            identityMap$$1 .put(identity$$1, queueDB$$4);
            return queueDB$$4;
        }
    }

}
