/*
 * Holds integer timer settings; Gson maps JSON "break" to breakBetweenRounds.
 */
package de.lorletec.api.model.playlist;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class PlaylistTimer {

    public int intro;
    public int rest;
    public int intervals;
    public int sets;
    public int work;
    @SerializedName(value = "break")
    public int breakBetweenRounds;
    public int rounds;

    /**
     * Ignores intro, sets and break, so a timer with sets 3 and the other four at 0 still counts
     * as empty.
     */
    public boolean isEmpty() {
        return intervals == 0 && rest == 0 && rounds == 0 && work == 0;
    }
}
