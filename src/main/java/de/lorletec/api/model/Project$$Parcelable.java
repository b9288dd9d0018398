/*
 * Wraps a Project so that Android can pass it through a Parcel, writing and reading its settings,
 * parent, name, _id and updated fields in one fixed order. An org.parceler IdentityCollection,
 * shared across one whole write or read, gives each instance an integer id. An object already seen
 * is therefore written as just its id and read back as the same instance. CREATOR rebuilds the
 * wrapper from a parcel with a fresh identity map, and describeContents reports no special
 * contents.
 */
package de.lorletec.api.model;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

@SuppressWarnings({"unchecked", "deprecation"})
public class Project$$Parcelable
    implements Parcelable, ParcelWrapper<de.lorletec.api.model.Project>
{

  private de.lorletec.api.model.Project project$Parcelable;

  public Project$$Parcelable(de.lorletec.api.model.Project project$Parcelable) {
    this.project$Parcelable = project$Parcelable;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel, int flags) {
    // Each top-level write starts with an empty identity map.
    de.lorletec.api.model.Project$$Parcelable.write(project$Parcelable, parcel, flags, new org.parceler.IdentityCollection());
  }

  // The leading int is either the identity of an object already written, with nothing following
  // it, or a new identity from put followed by the fields. read must consume exactly this
  // sequence, so any change to the order here needs the same change in read.
  public static void write(de.lorletec.api.model.Project project$Parcelable, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityMap) {
    int identity = identityMap.getKey(project$Parcelable);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityMap.put(project$Parcelable));
      //writing settings
      de.lorletec.api.modelR8.project.SubProjectSettings$$Parcelable.write(project$Parcelable.settings, parcel, flags, identityMap);
      //writing parent
      parcel.writeString(project$Parcelable.parent);
      //writing name
      parcel.writeString(project$Parcelable.name);
      //end writing name
      parcel.writeString(project$Parcelable._id);
      //writing  updated
      parcel.writeSerializable(project$Parcelable.updated);
      //end writing  updated
    }
  }

  @Override
  public de.lorletec.api.model.Project getParcel() {
    return project$Parcelable;
  }

    public static final Creator<Project$$Parcelable> CREATOR
      = new Creator<Project$$Parcelable>() {
    @Override
    public Project$$Parcelable createFromParcel(android.os.Parcel parcel$Parcelable) {
      return new Project$$Parcelable(read(parcel$Parcelable, new org.parceler.IdentityCollection()));
    }

    @Override
    public Project$$Parcelable[] newArray(int size) {
      return new Project$$Parcelable[size];
    }
  };
    
   @Override
   public int describeContents() {
     return 0;
   }

  // If the identity is already known, the stored instance is returned as is. If that identity is
  // still only reserved, the object is unfinished, and the method stops with a
  // ParcelerRuntimeException.
  public static de.lorletec.api.model.Project read(android.os.Parcel parcel$Parcelable, org.parceler.IdentityCollection identityMap) {
    int identity = parcel$Parcelable.readInt();
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (de.lorletec.api.model.Project) identityMap.get(identity);
    }
    // The new Project is registered under a reserved key before its fields are read. Once
    // complete, it is stored under the identity read from the parcel.
    int _id = identityMap.reserve();
    de.lorletec.api.model.Project project = new de.lorletec.api.model.Project();
    identityMap.put(_id, project);
    
    project.settings = de.lorletec.api.modelR8.project.SubProjectSettings$$Parcelable.read(parcel$Parcelable, identityMap);
    project.parent = parcel$Parcelable.readString();
    project.name = parcel$Parcelable.readString();
    project._id = parcel$Parcelable.readString();
    // updated was written with writeSerializable, so it is read back with readSerializable and
    // cast to Date.
    project.updated = (java.util.Date) parcel$Parcelable.readSerializable();
    identityMap.put(identity, project);
    return project;
  }
}
