/*
 * Copies a BaseResponse into an Android Parcel and back. write puts an int handle first and, the
 * first time an object is seen, its _id string and then its updated date as a Serializable. read
 * consumes exactly that order, so the two methods must change together. An IdentityCollection maps
 * handles to objects, so an instance met twice is written as its handle only and read back as the
 * same object.
 */
package de.lorletec.api.model.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class BaseResponse$$Parcelable
    implements Parcelable, ParcelWrapper<de.lorletec.api.model.common.BaseResponse>
{

    private de.lorletec.api.model.common.BaseResponse baseResponse$$2;

    public final static android.os.Parcelable.Creator<de.lorletec.api.model.common.BaseResponse$$Parcelable> CREATOR = new Creator<de.lorletec.api.model.common.BaseResponse$$Parcelable>() {


        @SuppressWarnings({
            "unchecked"
        })
        public de.lorletec.api.model.common.BaseResponse$$Parcelable createFromParcel(android.os.Parcel parcel$$1) {
            return new de.lorletec.api.model.common.BaseResponse$$Parcelable(read(parcel$$1, new IdentityCollection()));
        }

        public de.lorletec.api.model.common.BaseResponse$$Parcelable[] newArray(int size) {
            return new de.lorletec.api.model.common.BaseResponse$$Parcelable[size] ;
        }

    }
    ;

    public BaseResponse$$Parcelable(de.lorletec.api.model.common.BaseResponse baseResponse$$2) {
        this.baseResponse$$2 = baseResponse$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        // A fresh IdentityCollection per top-level write, matching the fresh one CREATOR passes to
        // read.
        write(baseResponse$$2, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(de.lorletec.api.model.common.BaseResponse obj$$1, android.os.Parcel parcel$$2, int flags, IdentityCollection identityMap$$3) {
        // A handle other than -1 means this object was already written through the same
        // identityMap, so only the handle goes out.
        int handle$$4 = identityMap$$3 .getKey(obj$$1);
        if (handle$$4 != (-1)) {
            parcel$$2 .writeInt(handle$$4);
        } else {
            // put registers the object and returns its new handle, which is written before the
            // fields so read can map it.
            parcel$$2 .writeInt(identityMap$$3 .put(obj$$1));
            parcel$$2 .writeString(obj$$1._id);
            parcel$$2 .writeSerializable(obj$$1.updated);
        }
    }

    public de.lorletec.api.model.common.BaseResponse getParcel() {
        return baseResponse$$2;
    }

    @SuppressWarnings({
        "unchecked"
    })
    public static de.lorletec.api.model.common.BaseResponse read(android.os.Parcel parcel$$5, IdentityCollection identityMap$$6) {
        int resolvedId$$7 = parcel$$5 .readInt();
        // A known id returns the existing instance; a reserved one is still being built, so
        // reading stops with an exception.
        if (identityMap$$6 .containsKey(resolvedId$$7)) {
            if (identityMap$$6 .isReserved(resolvedId$$7)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return ((de.lorletec.api.model.common.BaseResponse) identityMap$$6 .get(resolvedId$$7));
        }
        // The reservation is mapped to the new instance before its fields are read.
        int reservation$$8 = identityMap$$6 .reserve();
        de.lorletec.api.model.common.BaseResponse instance$$9 = new de.lorletec.api.model.common.BaseResponse();
        identityMap$$6 .put(reservation$$8, instance$$9);
        instance$$9._id = parcel$$5 .readString();
        instance$$9.updated = ((java.util.Date) parcel$$5 .readSerializable());
        // Registered under the handle from the stream, so later references to that handle resolve
        // to this instance.
        identityMap$$6 .put(resolvedId$$7, instance$$9);
        return instance$$9;
    }

    public int describeContents() {
        return 0;
    }

}
