package de.belvirel.database.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.lorletec.api.model.QueueItem;

import org.parceler.Parcel;

/**
 * Room entity for the patient currently called to a room; one row per room (the queue section).
 */
@Entity(tableName = "queue")
@Parcel
public class QueueDB {

    @PrimaryKey
    @NonNull
    public String roomId;

    public String room;

    public String patient;

    // time of the call in ms, orders the entries
    public long added;

    /**
     * Required for Room and Parcel
     */
    public QueueDB() {
    }

    @Ignore
    public QueueDB(QueueItem item) {
        roomId = item.section._id;
        room = item.section.title;
        patient = item.patient_number;
        added = System.currentTimeMillis();
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoom() {
        return room;
    }

    public String getPatient() {
        return patient;
    }
}
