/*
 * Error payload with message, code, path and field, plus three int constants for known code
 * values.
 */
package de.lorletec.api.model.common;

public class ApiError {

    /**
     * no internet
     */
    public static final int UNKNOWN_HOST = 1;
    /**
     * not found
     */
    public static final int NOT_FOUND = 1404;
    /**
     * QLC error
     */
    public static final int QLC_ERROR = 4896;

    public String message;
    public Integer code;
    public String path;
    public String field;
}
