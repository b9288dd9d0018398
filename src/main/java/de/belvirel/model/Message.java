/*
 * Display message with text plus start and stop strings; it can be built from a database row and
 * passed through Android parcels.
 */
package de.belvirel.model;

import de.belvirel.database.model.MediaMessagesDB;

import org.parceler.Parcel;

/**
 * Messages for display in project
 */
@Parcel
public class Message {

	public String _id;
	public String message;
	public String start;
	public String stop;

    /**
     * Required for Parcel
     */
    public Message(){}

	public Message(String message, String start, String stop) {
		this.message = message;
		this.start = start;
		this.stop = stop;
	}

	/**
	 * The row's id is copied too, and the database end field becomes stop.
	 */
	public Message(MediaMessagesDB messagesDB){
		this._id = messagesDB.id;
		this.start = messagesDB.start;
        this.stop = messagesDB.end;
        this.message = messagesDB.message;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof Message)) return false;

		Message that = (Message)o;

		if(start != null ? !start.equals(that.start) : that.start != null) return false;
		if(stop != null ? !stop.equals(that.stop) : that.stop != null) return false;
		return message != null ? message.equals(that.message) : that.message == null;
	}

	@Override
	public int hashCode() {
		int result = message != null ? message.hashCode() : 0;
		result = 31 * result + (start != null ? start.hashCode() : 0);
		result = 31 * result + (stop != null ? stop.hashCode() : 0);
		return result;
	}

}
