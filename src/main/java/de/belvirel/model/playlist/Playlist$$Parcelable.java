/*
 * Flattens a Playlist into an Android Parcel and rebuilds it, using Parceler's IdentityCollection
 * so that a playlist already written is referenced afterwards only by an integer key. write emits
 * a key and then, for a playlist not seen before, its fields in a fixed order, handing nested
 * types to their own static write methods along with the same identity collection. read consumes
 * the same sequence in the same order. The two methods form one wire format, so any field added,
 * removed or reordered in one must be mirrored in the other.
 */
package de.belvirel.model.playlist;

import android.os.Parcel;
import android.os.Parcelable;

import de.lorletec.api.model.playlist.HrSettings;
import de.lorletec.api.model.playlist.Livestream;
import de.lorletec.api.model.playlist.MusicStreamAudio;
import de.lorletec.api.model.playlist.MusicStreamAudio$$Parcelable;
import de.lorletec.api.model.playlist.PlaylistClassDevices;
import de.lorletec.api.model.playlist.PlaylistClassDevices$$Parcelable;
import de.lorletec.api.model.playlist.PlaylistClassItem;
import de.lorletec.api.model.playlist.PlaylistClassItem$$Parcelable;
import de.lorletec.api.model.playlist.PlaylistClassType;
import de.lorletec.api.model.playlist.PlaylistMedia$$Parcelable;
import de.lorletec.api.model.playlist.PlaylistMediaContainer$$Parcelable;
import de.lorletec.api.model.playlist.PlaylistTimer$$Parcelable;
import de.lorletec.api.model.playlist.PlaylistType;

import java.util.HashSet;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Holds one Playlist as a Parcelable; getParcel hands back the instance given to the constructor
 * or the one rebuilt by CREATOR.
 */
public class Playlist$$Parcelable implements Parcelable, ParcelWrapper<de.belvirel.model.playlist.Playlist> {

    private de.belvirel.model.playlist.Playlist playlist$$41;

    public Playlist$$Parcelable(de.belvirel.model.playlist.Playlist playlist$$43) {
        this.playlist$$41 = playlist$$43;
    }

    @Override
    public void writeToParcel(Parcel parcel$$44, int flags) {
        // Each top-level write starts a new identity collection, so reference detection only spans
        // objects reached from this one playlist.
        write(playlist$$41, parcel$$44, flags, new IdentityCollection());
    }

    public static void write(de.belvirel.model.playlist.Playlist playlist$$45, Parcel parcel$$46, int flags$$13, IdentityCollection identity$$14) {
        // getKey returns -1 for an object not yet in the collection; otherwise only the earlier
        // key goes into the parcel and no fields follow.
        int identity$$15 = identity$$14.getKey(playlist$$45);
        if (identity$$15 != -1) {
            parcel$$46.writeInt(identity$$15);
        } else {
            // put registers the playlist and returns its new key before any field is written, so a
            // second write of the same playlist through this collection emits only that key.
            parcel$$46.writeInt(identity$$14.put(playlist$$45));
            // The float written first must be the first value read; any mismatch in order shifts
            // every later read.
            parcel$$46.writeFloat(playlist$$45.class_duration);
            parcel$$46.writeString(playlist$$45.alternative_playlist);
            PlaylistMediaContainer$$Parcelable.write(playlist$$45.media, parcel$$46, flags$$13, identity$$14);
            // Nullable collections use a length prefix where -1 marks null, so an empty list (0)
            // and a missing list stay distinguishable after the round trip.
            if (playlist$$45.display_widget_logo_media_addon == null) {
                parcel$$46.writeInt(-1);
            } else {
                parcel$$46.writeInt(playlist$$45.display_widget_logo_media_addon.size());
                for (String string$$18 : playlist$$45.display_widget_logo_media_addon) {
                    parcel$$46.writeString(string$$18);
                }
            }
            parcel$$46.writeInt(playlist$$45.enable_livestream ? 1 : 0);
            PlaylistClassType class_type = playlist$$45.class_type;
            // Enums travel as their constant name and null as a null string; renaming a constant
            // breaks reading parcels written with the old name.
            parcel$$46.writeString(class_type == null ? null : class_type.name());
            parcel$$46.writeString(playlist$$45.livestreamUrl);
            parcel$$46.writeString(playlist$$45.display_widget_logo_media);
            // The livestream set and the updated Date go through Java serialization rather than
            // field-by-field writing.
            parcel$$46.writeSerializable(playlist$$45.livestreams);
            parcel$$46.writeString(playlist$$45.class_category);
            parcel$$46.writeString(playlist$$45.class_livestream);
            if (playlist$$45.class_devices == null) {
                parcel$$46.writeInt(-1);
            } else {
                parcel$$46.writeInt(playlist$$45.class_devices.size());
                for (PlaylistClassDevices playlistClassDevices : playlist$$45.class_devices) {
                    PlaylistClassDevices$$Parcelable.write(playlistClassDevices, parcel$$46, flags$$13, identity$$14);
                }
            }
            parcel$$46.writeInt(playlist$$45.enable_HR ? 1 : 0);
            parcel$$46.writeString(playlist$$45.md5Calculated);
            // Nested writers receive the same flags and identity collection, so keys are shared
            // across the whole object graph.
            PlaylistTimer$$Parcelable.write(playlist$$45.class_timer, parcel$$46, flags$$13, identity$$14);
            if (playlist$$45.muted_contents == null) {
                parcel$$46.writeInt(-1);
            } else {
                parcel$$46.writeInt(playlist$$45.muted_contents.size());
                for (String string$$19 : playlist$$45.muted_contents) {
                    parcel$$46.writeString(string$$19);
                }
            }
            parcel$$46.writeString(playlist$$45.music_stream_url);
            PlaylistMedia$$Parcelable.write(playlist$$45.class_presentation_video, parcel$$46, flags$$13, identity$$14);
            parcel$$46.writeInt(playlist$$45.display_widget ? 1 : 0);
            PlaylistType playlist_type = playlist$$45.playlist_type;
            parcel$$46.writeString(playlist_type == null ? null : playlist_type.name());
            parcel$$46.writeString(playlist$$45.desc_str);
            if (playlist$$45.music_stream_audios == null) {
                parcel$$46.writeInt(-1);
            } else {
                parcel$$46.writeInt(playlist$$45.music_stream_audios.size());
                for (MusicStreamAudio musicStreamAudio : playlist$$45.music_stream_audios) {
                    MusicStreamAudio$$Parcelable.write(musicStreamAudio, parcel$$46, flags$$13, identity$$14);
                }
            }
            if (playlist$$45.class_items == null) {
                parcel$$46.writeInt(-1);
            } else {
                parcel$$46.writeInt(playlist$$45.class_items.size());
                for (PlaylistClassItem playlistClassItem : playlist$$45.class_items) {
                    PlaylistClassItem$$Parcelable.write(playlistClassItem, parcel$$46, flags$$13, identity$$14);
                }
            }
            parcel$$46.writeString(playlist$$45.name);
            parcel$$46.writeInt(playlist$$45.playVideoInLoop ? 1 : 0);
            HrSettings leaderboard_settings = playlist$$45.leaderboard_settings;
            parcel$$46.writeString(leaderboard_settings != null ? leaderboard_settings.name() : null);
            parcel$$46.writeString(playlist$$45._id);
            // items, hours_schedule, allItemsCalculated and durationSecCalculated are not written,
            // so a rebuilt playlist has them null or zero, while md5Calculated is carried over and
            // keeps its cached hash.
            parcel$$46.writeSerializable(playlist$$45.updated);
        }
    }

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are among the written values.
        return 0;
    }

    @Override
    public de.belvirel.model.playlist.Playlist getParcel() {
        return playlist$$41;
    }

    /**
     * Reads one key first: a known key yields the instance already rebuilt, otherwise a new
     * Playlist is created and filled field by field in exactly the order write used.
     */
    public static de.belvirel.model.playlist.Playlist read(Parcel parcel$$47, IdentityCollection identity$$16) {
        int identity$$17 = parcel$$47.readInt();
        if (identity$$16.containsKey(identity$$17)) {
            // A key that is reserved but not yet filled means an object is needed before its
            // construction finished, which this format cannot resolve, so reading stops with an
            // exception.
            if (identity$$16.isReserved(identity$$17)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (de.belvirel.model.playlist.Playlist) identity$$16.get(identity$$17);
        }
        // The new playlist is registered at a reserved slot before its fields are read, so the
        // collection already holds it while nested objects are rebuilt.
        int reservation$$1 = identity$$16.reserve();
        de.belvirel.model.playlist.Playlist playlist$$42 = new de.belvirel.model.playlist.Playlist();
        identity$$16.put(reservation$$1, playlist$$42);
        playlist$$42.class_duration = parcel$$47.readFloat();
        playlist$$42.alternative_playlist = parcel$$47.readString();
        playlist$$42.media = PlaylistMediaContainer$$Parcelable.read(parcel$$47, identity$$16);
        int lswitch$$1$$1 = parcel$$47.readInt();
        // A negative count restores null; otherwise exactly that many strings are read, so a count
        // of 0 yields an empty list.
        if (lswitch$$1$$1 < 0) {
            playlist$$42.display_widget_logo_media_addon = null;
        } else {
            java.util.ArrayList<String> arrayList$$1 = new java.util.ArrayList<String>(lswitch$$1$$1);
            for (int i$$3 = 0; i$$3 < lswitch$$1$$1; i$$3++) {
                String double$$1;
                double$$1 = parcel$$47.readString();
                arrayList$$1.add(double$$1);
            }
            playlist$$42.display_widget_logo_media_addon = arrayList$$1;
        }
        // Booleans are stored as ints and only 1 reads back as true.
        playlist$$42.enable_livestream = parcel$$47.readInt() == 1;
        String string$$20 = parcel$$47.readString();
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
        playlist$$42.class_type = (string$$20 == null ? null : (PlaylistClassType) Enum.valueOf(PlaylistClassType.class, string$$20));
        playlist$$42.livestreamUrl = parcel$$47.readString();
        playlist$$42.display_widget_logo_media = parcel$$47.readString();
        // The cast is unchecked; the element type comes from whatever write serialized.
        playlist$$42.livestreams = (HashSet<Livestream>) parcel$$47.readSerializable();
        playlist$$42.class_category = parcel$$47.readString();
        playlist$$42.class_livestream = parcel$$47.readString();
        int lswitch$$2$$1 = parcel$$47.readInt();
        if (lswitch$$2$$1 < 0) {
            playlist$$42.class_devices = null;
        } else {
            java.util.ArrayList<PlaylistClassDevices> arrayList$$2 = new java.util.ArrayList<PlaylistClassDevices>(lswitch$$2$$1);
            for (int i$$4 = 0; i$$4 < lswitch$$2$$1; i$$4++) {
                PlaylistClassDevices playlistClassDevices;
                playlistClassDevices = PlaylistClassDevices$$Parcelable.read(parcel$$47, identity$$16);
                arrayList$$2.add(playlistClassDevices);
            }
            playlist$$42.class_devices = arrayList$$2;
        }
        playlist$$42.enable_HR = parcel$$47.readInt() == 1;
        playlist$$42.md5Calculated = parcel$$47.readString();
        playlist$$42.class_timer = PlaylistTimer$$Parcelable.read(parcel$$47, identity$$16);
        int lswitch$$3$$1 = parcel$$47.readInt();
        if (lswitch$$3$$1 < 0) {
            playlist$$42.muted_contents = null;
        } else {
            // muted_contents is rebuilt as a HashSet to match its declared type, while the other
            // collections become ArrayLists.
            java.util.HashSet<String> hashSet$$1 = new java.util.HashSet<String>(lswitch$$3$$1);
            for (int i$$5 = 0; i$$5 < lswitch$$3$$1; i$$5++) {
                String double$$2;
                double$$2 = parcel$$47.readString();
                hashSet$$1.add(double$$2);
            }
            playlist$$42.muted_contents = hashSet$$1;
        }
        playlist$$42.music_stream_url = parcel$$47.readString();
        playlist$$42.class_presentation_video = PlaylistMedia$$Parcelable.read(parcel$$47, identity$$16);
        playlist$$42.display_widget = parcel$$47.readInt() == 1;
        String string$$21 = parcel$$47.readString();
        playlist$$42.playlist_type = (string$$21 == null ? null : (PlaylistType) Enum.valueOf(PlaylistType.class, string$$21));
        playlist$$42.desc_str = parcel$$47.readString();
        int lswitch$$4$$1 = parcel$$47.readInt();
        if (lswitch$$4$$1 < 0) {
            playlist$$42.music_stream_audios = null;
        } else {
            java.util.ArrayList<MusicStreamAudio> arrayList$$3 = new java.util.ArrayList<MusicStreamAudio>(lswitch$$4$$1);
            for (int i$$6 = 0; i$$6 < lswitch$$4$$1; i$$6++) {
                MusicStreamAudio musicStreamAudio;
                musicStreamAudio = MusicStreamAudio$$Parcelable.read(parcel$$47, identity$$16);
                arrayList$$3.add(musicStreamAudio);
            }
            playlist$$42.music_stream_audios = arrayList$$3;
        }
        int lswitch$$5$$1 = parcel$$47.readInt();
        if (lswitch$$5$$1 < 0) {
            playlist$$42.class_items = null;
        } else {
            java.util.ArrayList<PlaylistClassItem> arrayList$$4 = new java.util.ArrayList<PlaylistClassItem>(lswitch$$5$$1);
            for (int i$$7 = 0; i$$7 < lswitch$$5$$1; i$$7++) {
                PlaylistClassItem playlistClassItem;
                playlistClassItem = PlaylistClassItem$$Parcelable.read(parcel$$47, identity$$16);
                arrayList$$4.add(playlistClassItem);
            }
            playlist$$42.class_items = arrayList$$4;
        }
        playlist$$42.name = parcel$$47.readString();
        playlist$$42.playVideoInLoop = parcel$$47.readInt() == 1;
        String string$$22 = parcel$$47.readString();
        playlist$$42.leaderboard_settings = (string$$22 == null ? null : (HrSettings) Enum.valueOf(HrSettings.class, string$$22));
        playlist$$42._id = parcel$$47.readString();
        // A null Date written with writeSerializable reads back as null.
        playlist$$42.updated = (java.util.Date) parcel$$47.readSerializable();
        // Registering under the key read from the parcel lets later occurrences of that key return
        // this instance.
        identity$$16.put(identity$$17, playlist$$42);
        return playlist$$42;
    }

    public static final Parcelable.Creator<Playlist$$Parcelable> CREATOR = new Parcelable.Creator<Playlist$$Parcelable>() {
        @Override
        public Playlist$$Parcelable createFromParcel(Parcel parcel$$48) {
            // Each incoming parcel is read with a new identity collection, matching the fresh one
            // writeToParcel creates.
            return new Playlist$$Parcelable(read(parcel$$48, new IdentityCollection()));
        }

        @Override
        public Playlist$$Parcelable[] newArray(int size) {
            // Only allocates the array; its slots stay null.
            return new Playlist$$Parcelable[size];
        }
    };
}
