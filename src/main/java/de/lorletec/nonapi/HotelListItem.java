/*
 * Plain list entry of six string fields, made parcelable through Parceler's @Parcel annotation.
 */
package de.lorletec.nonapi;

import org.parceler.Parcel;

@Parcel
public class HotelListItem {
    public String date;
    public String image;
    public String id;
    public String title;
    public String category;
    public String desc;
}
