package de.belvirel.model;

import com.google.gson.annotations.SerializedName;

import de.belvirel.helper.Preferences;
import de.lorletec.common.utils.L;

import java.util.Collections;

import okhttp3.RequestBody;

/**
 * Das JSON wird nach JSON Patch erstellt,
 * so kann man dannn einzelne {@link Device} Daten pushen ohne alles uebertragen zu muessen
 *
 * The JSON is created according to JSON Patch.
 * In that way {@link Device} data can be pushed fast without transferring everything.
 */
public class PatchModel {

    public static final String ADD = "add";
    public static final String DELETE = "remove";
    public static final String REPLACE = "replace";

    /**
     * Name of field/value to update
     */
    private String path;
    /**
     * Operation, implicit {@link #REPLACE}
     */
    @SerializedName("op")
    public String operation = REPLACE;
    /**
     * New value
     */
    public Object value;

    /**
     * Create the patch builder
     *
     * @param field Field to update
     */
    public PatchModel(String field) {
        // The path always starts with "/", e.g. field "approved" gives "/approved".
        this.path = "/" + field;
    }

    /**
     * Create the patch builder
     *
     * @param field     Field to update
     * @param operation Operation, use {@link #ADD}, {@link #DELETE}, {@link #REPLACE}
     * @param value     Value for update
     */
    public PatchModel(String operation, String field, Object value) {
        this(field);
        this.operation = operation;
        this.value = value;
    }

    /**
     * Directly create {@link RequestBody} for a replace operation on a single field.
     *
     * @param field Field to update
     * @param value Value for update
     * @return {@link RequestBody} or null
     */
    public static RequestBody update(String field, Object value) {
        return create(REPLACE, field, value);
    }

    /**
     * Directly create {@link RequestBody} for a single field.
     *
     * @param operation Operation, use {@link #ADD}, {@link #DELETE}, {@link #REPLACE}
     * @param field     Field to update
     * @param value     Value for update
     * @return {@link RequestBody} or null
     */
    public static RequestBody create(String operation, String field, Object value) {
        // A JSON Patch body is an array of operations, so a single operation is wrapped in a
        // one-element list.
        return getRequestBody(Collections.singletonList(new PatchModel(operation, field, value)));
    }

    /**
     * Get Requestedbody from object
     *
     * @param o Object to be converted to {@link RequestBody}
     * @return RequestBody or null
     */
    public static RequestBody getRequestBody(Object o) {
        // Any serialization failure is logged and returns null, so callers must handle a null
        // body.
        if (o == null) return null;
        try {
            // A value whose static type is String goes to the String overload as raw JSON. Here,
            // an Object is converted with Gson first.
            return getRequestBody(Preferences.getInstance().gson.toJson(o));
        } catch (Throwable e) {
            e.printStackTrace();
            L.e("PatchModel", e, "getRequestBody");
        }
        return null;
    }

    /**
     * Get request body from json string.
     *
     * @param json JSON as string
     * @return RequestBody or null
     */
    public static RequestBody getRequestBody(String json) {
        if (json == null) return null;
        return RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json);
    }

}
