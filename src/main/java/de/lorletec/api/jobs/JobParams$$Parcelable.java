/*
 * Converts a JobParams to an Android Parcel and back, so it can travel as a Parcelable. write
 * emits an identity key and then every serialized field in a fixed order, and read consumes that
 * same order, so the two methods must always be changed together. One IdentityCollection is shared
 * across a single write or read. Through it an instance already seen is emitted as just its key
 * and is restored as the same object. CREATOR gives each read a fresh collection.
 */
package de.lorletec.api.jobs;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class JobParams$$Parcelable
    implements Parcelable, ParcelWrapper<de.lorletec.api.jobs.JobParams>
{

  private de.lorletec.api.jobs.JobParams jobParams$$0;

  public JobParams$$Parcelable(de.lorletec.api.jobs.JobParams params) {
    jobParams$$0 = params;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(jobParams$$0, parcel, flags, new IdentityCollection());
  }

  public static void write(de.lorletec.api.jobs.JobParams params, Parcel parcel, int flags, IdentityCollection identityMap) {
    // getKey returns -1 when this instance has not yet been written with this collection;
    // otherwise only the key is written, so a repeated reference costs one int and reads back as
    // the same object.
    int identityKey = identityMap .getKey(params);
    if (identityKey != -1) {
      parcel .writeInt(identityKey);
    }
    else {
      // put assigns a new key, and it is written first so read can register the object under the
      // same number before its fields follow.
      parcel .writeInt(identityMap .put(params));
      parcel .writeString(params .eventId);
      parcel .writeString(params .include);
      parcel .writeString(params .select);
      parcel .writeString(params .languages);
      parcel .writeInt(params .hasNextPage ? 1 : 0);
      // Nullable wrappers use a marker int: -1 means null and nothing follows, 1 means a value int
      // follows; for example count=false writes 1 then 0, while count=null writes only -1.
      if (params .count == null) {
        parcel .writeInt(-1);
      }
      else {
        parcel .writeInt(1);
        parcel .writeInt(params .count ? 1 : 0);
      }
      parcel .writeString(params .project);
      parcel .writeString(params .sort);
      parcel .writeInt(params .isSticky ? 1 : 0);
      parcel .writeString(params .subproject);
      parcel .writeInt(params .publishResult ? 1 : 0);
      if (params .limit == null) {
        parcel .writeInt(-1);
      }
      else {
        parcel .writeInt(1);
        parcel .writeInt(params .limit);
      }
      if (params .detach == null) {
        parcel .writeInt(-1);
      }
      else {
        parcel .writeInt(1);
        parcel .writeInt(params .detach ? 1 : 0);
      }
      if (params .includeFlags == null) {
        parcel .writeInt(-1);
      }
      else {
        parcel .writeInt(1);
        parcel .writeInt(params .includeFlags ? 1 : 0);
      }
      parcel .writeString(params .exclude);
      if (params .page == null) {
        parcel .writeInt(-1);
      }
      else {
        parcel .writeInt(1);
        parcel .writeInt(params .page);
      }
      // id is the last field written; tag is never written, so it comes back as null after read.
      parcel .writeString(params .id);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public de.lorletec.api.jobs.JobParams getParcel() {
    return jobParams$$0;
  }

  public static de.lorletec.api.jobs.JobParams read(Parcel parcel, IdentityCollection identityMap) {
    de.lorletec.api.jobs.JobParams params;
    int identity = parcel .readInt();
    if (identityMap .containsKey(identity)) {
      // A reserved key belongs to an object whose fields are still being read, so a reference to
      // it cannot be returned yet and reading stops with an exception.
      if ((identityMap .isReserved(identity))) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((de.lorletec.api.jobs.JobParams) identityMap .get(identity));
    }
    else {
      // The key is reserved before any fields are read, which keeps key numbering in step with the
      // order in which write called put.
      int reservedKey = identityMap .reserve();
      params = new de.lorletec.api.jobs.JobParams();
      identityMap .put(reservedKey, params);
      params .eventId = parcel .readString();
      params .include = parcel .readString();
      params .select = parcel .readString();
      params .languages = parcel .readString();
      params .hasNextPage = (parcel .readInt() == 1);
      // Any negative marker is read as null, matching the -1 that write emits; otherwise one more
      // int holds the value.
      int countMarker = parcel .readInt();
      Boolean countValue = countMarker < 0 ? null : (parcel .readInt() == 1);
      params .count = countValue;
      params .project = parcel .readString();
      params .sort = parcel .readString();
      params .isSticky = (parcel .readInt() == 1);
      params .subproject = parcel .readString();
      params .publishResult = (parcel .readInt() == 1);
      int limitMarker = parcel .readInt();
      Integer limitValue = limitMarker < 0 ? null : parcel .readInt();
      params .limit = limitValue;
      int detachMarker = parcel .readInt();
      Boolean detachValue = detachMarker < 0 ? null : (parcel .readInt() == 1);
      params .detach = detachValue;
      int includeFlagsMarker = parcel .readInt();
      Boolean includeFlagsValue = includeFlagsMarker < 0 ? null : (parcel .readInt() == 1);
      params .includeFlags = includeFlagsValue;
      params .exclude = parcel .readString();
      int pageMarker = parcel .readInt();
      Integer pageValue = pageMarker < 0 ? null : parcel .readInt();
      params .page = pageValue;
      params .id = parcel .readString();
      // Maps the identity number read from the parcel to the finished object, so later references
      // to that number return it.
      identityMap .put(identity, params);
      return params;
    }
  }

  public static final Parcelable.Creator<de.lorletec.api.jobs.JobParams$$Parcelable> CREATOR = new Parcelable.Creator<de.lorletec.api.jobs.JobParams$$Parcelable>() {


    @Override
    public de.lorletec.api.jobs.JobParams$$Parcelable createFromParcel(Parcel parcel) {
      // A new collection for each createFromParcel keeps identity numbers from one parcel from
      // resolving against another.
      return new de.lorletec.api.jobs.JobParams$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public de.lorletec.api.jobs.JobParams$$Parcelable[] newArray(int size) {
      return new de.lorletec.api.jobs.JobParams$$Parcelable[size] ;
    }

  }
  ;

}
