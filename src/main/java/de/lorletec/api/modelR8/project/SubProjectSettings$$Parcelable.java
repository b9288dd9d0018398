/*
 * Wraps a SubProjectSettings for Android parcels: write stores an identity key followed by the
 * four flags as ints, and read rebuilds the object from the same order. A shared
 * IdentityCollection lets an instance already seen in the same pass go out and come back as its
 * key alone.
 */
package de.lorletec.api.modelR8.project;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SubProjectSettings$$Parcelable implements Parcelable, ParcelWrapper<de.lorletec.api.modelR8.project.SubProjectSettings> {

  private de.lorletec.api.modelR8.project.SubProjectSettings subProjectSettings;

  public SubProjectSettings$$Parcelable(de.lorletec.api.modelR8.project.SubProjectSettings settings) {
    subProjectSettings = settings;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(subProjectSettings, parcel, flags, new IdentityCollection());
  }

  public static void write(de.lorletec.api.modelR8.project.SubProjectSettings settings, Parcel parcel, int flags, IdentityCollection identity) {
    // getKey gives -1 for an instance not yet written in this pass; otherwise only its existing
    // key is written.
    int identityHash = identity.getKey(settings);
    if (identityHash != -1) {
      parcel.writeInt(identityHash);
    } else {
      // read later looks up the key written here. The four flags follow in a fixed order that read
      // must mirror exactly.
      parcel.writeInt(identity.put(settings));
      parcel.writeInt(settings.enableEsolutionCheckin ? 1 : 0);
      parcel.writeInt(settings.enableEsolution ? 1 : 0);
      parcel.writeInt(settings.enableLuci ? 1 : 0);
      parcel.writeInt(settings.enableQueueFeature ? 1 : 0);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public de.lorletec.api.modelR8.project.SubProjectSettings getParcel() {
    return subProjectSettings;
  }

  public static final Parcelable.Creator<SubProjectSettings$$Parcelable> CREATOR = new Parcelable.Creator<SubProjectSettings$$Parcelable>() {
    public SubProjectSettings$$Parcelable createFromParcel(Parcel parcel) {
      return new SubProjectSettings$$Parcelable(read(parcel, new IdentityCollection()));
    }

    public SubProjectSettings$$Parcelable[] newArray(int size) {
      return new SubProjectSettings$$Parcelable[size];
    }
  };

  public static de.lorletec.api.modelR8.project.SubProjectSettings read(Parcel parcel, IdentityCollection identity) {
    int identityKey = parcel.readInt();
    // A known key that is still reserved means the object is still being built further up the same
    // read, so it would come back half filled.
    if (identity.containsKey(identityKey)) {
      if (identity.isReserved(identityKey)) throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      return (de.lorletec.api.modelR8.project.SubProjectSettings)identity.get(identityKey);
    } else {
      // The new object is registered under a reserved key before its fields are read. It is then
      // stored again under the key from the parcel, so later references resolve to it.
      int reservedKey = identity.reserve();
      de.lorletec.api.modelR8.project.SubProjectSettings settings = new de.lorletec.api.modelR8.project.SubProjectSettings();
      identity.put(reservedKey, settings);
      // Only 1 counts as true; any other int reads as false.
      boolean esolutionCheckin = parcel.readInt() == 1;
      settings.enableEsolutionCheckin = esolutionCheckin;
      boolean esolution = parcel.readInt() == 1;
      settings.enableEsolution = esolution;
      boolean luci = parcel.readInt() == 1;
      settings.enableLuci = luci;
      boolean queueFeature = parcel.readInt() == 1;
      settings.enableQueueFeature = queueFeature;
      identity.put(identityKey, settings);
      return settings;
    }
  }

}
