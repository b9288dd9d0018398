/*
 * Holds an order status that Gson maps from JSON keys, and decides whether the order counts as
 * delivered.
 */
package de.dravaro.model;

import com.google.gson.annotations.SerializedName;

import de.dravaro.utils.Empty;

public class OrderStatus {
    @SerializedName("_id")
    public String _id;

    @SerializedName("order_status")
    public String order_status;

    @SerializedName("order_room")
    public String order_room;

    @SerializedName("order_id")
    public String order_id;

    public boolean isDelivered(){
        // A null or empty status counts as delivered; otherwise only the exact, case-sensitive
        // "delivered" matches.
        if (Empty.is(order_status)){return true;}
        return "delivered".equals(order_status);
    }
}
