/*
 * Lets a HotelListItem travel in an Android Parcel by writing and reading its six string fields in
 * a fixed order. An IdentityCollection tracks the instances handled within one write or one read.
 * A repeated reference is therefore written as just its identity number and read back as the same
 * object. write and read must list the fields in the same order. Each CREATOR call starts a read
 * with a fresh identity map.
 */
package de.lorletec.nonapi;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class HotelListItem$$Parcelable implements Parcelable, ParcelWrapper<de.lorletec.nonapi.HotelListItem> {

  private de.lorletec.nonapi.HotelListItem hotelListItem$$0;

  public HotelListItem$$Parcelable(de.lorletec.nonapi.HotelListItem hotelListItem$$2) {
    hotelListItem$$0 = hotelListItem$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(hotelListItem$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(de.lorletec.nonapi.HotelListItem hotelListItem$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
    // An instance already written is emitted as its identity number alone. The reader finds that
    // number in its map and returns the object it built earlier.
    int identity$$0 = identityMap$$0.getKey(hotelListItem$$1);
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
      return;
    }
    identity$$0 = identityMap$$0.put(hotelListItem$$1);
    {
      // The identity comes before the fields so that read can check it before building anything.
      parcel$$1.writeInt(identity$$0);
      // This order must match read exactly: date first, then image, id, title, category, and desc
      // last.
      parcel$$1.writeString(hotelListItem$$1.date);
      parcel$$1.writeString(hotelListItem$$1.image);
      parcel$$1.writeString(hotelListItem$$1.id);
      parcel$$1.writeString(hotelListItem$$1.title);
      parcel$$1.writeString(hotelListItem$$1.category);
      parcel$$1.writeString(hotelListItem$$1.desc);
    }
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public de.lorletec.nonapi.HotelListItem getParcel() {
    return hotelListItem$$0;
  }

  public static de.lorletec.nonapi.HotelListItem read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
    int identity$$1 = parcel$$2.readInt();
    // A known id is either a finished object, which is returned as is, or a reserved slot. A
    // reserved slot means that same instance is still being built, so reading cannot continue.
    if (identityMap$$1.containsKey(identity$$1)) {
      if (identityMap$$1.isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (de.lorletec.nonapi.HotelListItem) identityMap$$1.get(identity$$1);
    }
    // A slot is reserved and filled with the new instance before any field is read. The final put
    // also stores the instance under the id taken from the parcel, which is the key later
    // back-references use.
    int identity$$2 = identityMap$$1.reserve();
    de.lorletec.nonapi.HotelListItem hotelListItem$$3 = new de.lorletec.nonapi.HotelListItem();
    identityMap$$1.put(identity$$2, hotelListItem$$3);
    hotelListItem$$3.date = parcel$$2.readString();
    hotelListItem$$3.image = parcel$$2.readString();
    hotelListItem$$3.id = parcel$$2.readString();
    hotelListItem$$3.title = parcel$$2.readString();
    hotelListItem$$3.category = parcel$$2.readString();
    hotelListItem$$3.desc = parcel$$2.readString();
    identityMap$$1.put(identity$$1, hotelListItem$$3);
    return hotelListItem$$3;
  }

  public static final Parcelable.Creator<HotelListItem$$Parcelable> CREATOR = new Parcelable.Creator<HotelListItem$$Parcelable>() {

    @Override
    public de.lorletec.nonapi.HotelListItem$$Parcelable createFromParcel(Parcel parcel$$3) {
      // Each top-level unparcel gets its own identity map, so ids never carry over between
      // parcels.
      return new de.lorletec.nonapi.HotelListItem$$Parcelable(read(parcel$$3, new IdentityCollection()));
    }

    @Override
    public de.lorletec.nonapi.HotelListItem$$Parcelable[] newArray(int size) {
      return new de.lorletec.nonapi.HotelListItem$$Parcelable[size];
    }
  };
}
