/*
 * Converts a Slide to and from an Android Parcel. writeToParcel and CREATOR each start a fresh
 * IdentityCollection and hand off to the static write and read methods. Both walk the same fixed
 * field order, and nested Message objects go through Message$$Parcelable with the same identity
 * map, so an object met twice is written once and later referenced by its key. A field added to
 * Slide must be added to write and read at the same position.
 */
package de.belvirel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Slide$$Parcelable implements Parcelable, ParcelWrapper<de.belvirel.model.Slide> {

    /**
     * The wrapped Slide, written by writeToParcel and returned unchanged by getParcel.
     */
    private de.belvirel.model.Slide slide$$12;

    public Slide$$Parcelable(de.belvirel.model.Slide slide$$12) {
        this.slide$$12 = slide$$12;
    }

    @Override
    public void writeToParcel(Parcel parcel$$6, int flags) {
        // Each top-level write starts with an empty identity map, so identity keys only have
        // meaning within one parcel.
        write(slide$$12, parcel$$6, flags, new IdentityCollection());
    }

    public static void write(de.belvirel.model.Slide slide$$13, Parcel parcel$$7, int flags, IdentityCollection identityMap$$1) {
        // getKey returns -1 for a Slide not yet written to this parcel; otherwise only its key is
        // written, and read resolves that key to the instance it already built.
        int identity$$6 = identityMap$$1.getKey(slide$$13);
        if (identity$$6 != -1) {
            parcel$$7.writeInt(identity$$6);
        } else {
            // The new key goes first so read can tell a fresh object, whose key is absent from its
            // map, from a repeat. The field order below is the wire format and must match read
            // exactly.
            parcel$$7.writeInt(identityMap$$1.put(slide$$13));
            parcel$$7.writeInt(slide$$13.comments);
            parcel$$7.writeString(slide$$13.thumb);
            // Booleans are stored as the ints 1 or 0, and read turns them back into true only for
            // 1.
            parcel$$7.writeInt(slide$$13.soundMuted ? 1 : 0);
            parcel$$7.writeSerializable(slide$$13.created);
            parcel$$7.writeString(slide$$13.description);
            // The enum travels as its constant name, and null stays null. Renaming a MediaType
            // constant makes Enum.valueOf fail on parcels written with the old name.
            parcel$$7.writeString(slide$$13.type == null ? null : slide$$13.type.name());
            parcel$$7.writeString(slide$$13.mediaId);
            parcel$$7.writeString(slide$$13.title);
            parcel$$7.writeInt(slide$$13.mediaFromSubproject ? 1 : 0);
            parcel$$7.writeString(slide$$13.url);
            parcel$$7.writeString(slide$$13.authorAvatar);
            parcel$$7.writeFloat(slide$$13.duration);
            parcel$$7.writeInt(slide$$13.shares);
            parcel$$7.writeInt(slide$$13.soundForeground ? 1 : 0);
            parcel$$7.writeInt(slide$$13.titleColor);
            parcel$$7.writeInt(slide$$13.titleFontSize);
            parcel$$7.writeString(slide$$13.authorName);
            if (slide$$13.messages == null) {
                // -1 marks a null list, which is distinct from an empty list: an empty list writes
                // 0 and no elements, and a list of 3 writes 3 followed by three messages.
                parcel$$7.writeInt(-1);
            } else {
                parcel$$7.writeInt(slide$$13.messages.size());
                for (de.belvirel.model.Message message$$3 : slide$$13.messages) {
                    // Messages share the identity map, so a message already written earlier in
                    // this parcel is stored only as its key.
                    de.belvirel.model.Message$$Parcelable.write(message$$3, parcel$$7, flags, identityMap$$1);
                }
            }
            parcel$$7.writeString(slide$$13.cloudinaryId);
            parcel$$7.writeInt(slide$$13.likes);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public de.belvirel.model.Slide getParcel() {
        return slide$$12;
    }

    public static final Parcelable.Creator<de.belvirel.model.Slide$$Parcelable> CREATOR = new Creator<de.belvirel.model.Slide$$Parcelable>() {


        @Override
        public de.belvirel.model.Slide$$Parcelable createFromParcel(Parcel parcel$$11) {
            // Reading uses its own fresh identity map, mirroring writeToParcel.
            return new de.belvirel.model.Slide$$Parcelable(read(parcel$$11, new IdentityCollection()));
        }



        @Override
        public de.belvirel.model.Slide$$Parcelable[] newArray(int size) {
            return new de.belvirel.model.Slide$$Parcelable[size];
        }
    };

    public static de.belvirel.model.Slide read(Parcel parcel$$8, IdentityCollection identityMap$$2) {
        int identity$$7 = parcel$$8.readInt();
        // A key seen before means this Slide was already read earlier in the same parcel, so the
        // same instance is returned and shared references stay shared.
        if (identityMap$$2.containsKey(identity$$7)) {
            // A reserved key means this slide is still being built, so reaching it again is a
            // cycle; reading stops with ParcelerRuntimeException.
            if (identityMap$$2.isReserved(identity$$7)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (de.belvirel.model.Slide) identityMap$$2.get(identity$$7);
        } else {
            // The empty Slide is registered under a reserved key before any field is read, so the
            // nested message reads run while this instance is marked in the map.
            int key$$20 = identityMap$$2.reserve();
            de.belvirel.model.Slide slide6$$0 = new de.belvirel.model.Slide();
            identityMap$$2.put(key$$20, slide6$$0);
            slide6$$0.comments = parcel$$8.readInt();
            slide6$$0.thumb = parcel$$8.readString();
            slide6$$0.soundMuted = parcel$$8.readInt() == 1;
            // readSerializable returns Object, and the cast relies on write having stored a Date
            // or null.
            slide6$$0.created = (Date) parcel$$8.readSerializable();
            slide6$$0.description = parcel$$8.readString();
            String string$$16 = parcel$$8.readString();
            slide6$$0.type = string$$16 == null ? null : Enum.valueOf(de.belvirel.model.MediaType.class, string$$16);
            slide6$$0.mediaId = parcel$$8.readString();
            slide6$$0.title = parcel$$8.readString();
            slide6$$0.mediaFromSubproject = parcel$$8.readInt() == 1;
            slide6$$0.url = parcel$$8.readString();
            slide6$$0.authorAvatar = parcel$$8.readString();
            slide6$$0.duration = parcel$$8.readFloat();
            slide6$$0.shares = parcel$$8.readInt();
            slide6$$0.soundForeground = parcel$$8.readInt() == 1;
            slide6$$0.titleColor = parcel$$8.readInt();
            slide6$$0.titleFontSize = parcel$$8.readInt();
            slide6$$0.authorName = parcel$$8.readString();
            int int$$32 = parcel$$8.readInt();
            ArrayList<de.belvirel.model.Message> list$$8;
            // A negative count restores a null list, matching the -1 that write stores for null.
            if (int$$32 < 0) {
                list$$8 = null;
            } else {
                list$$8 = new ArrayList<de.belvirel.model.Message>(int$$32);
                for (int int$$33 = 0; int$$33 < int$$32; int$$33++) {
                    list$$8.add(de.belvirel.model.Message$$Parcelable.read(parcel$$8, identityMap$$2));
                }
            }
            slide6$$0.messages = list$$8;
            slide6$$0.cloudinaryId = parcel$$8.readString();
            slide6$$0.likes = parcel$$8.readInt();
            de.belvirel.model.Slide slide$$7 = slide6$$0;
            // The slide is registered under the key from the parcel only after all its fields are
            // read, so later references carrying this key return this instance.
            identityMap$$2.put(identity$$7, slide$$7);
            return slide$$7;
        }
    }

}
