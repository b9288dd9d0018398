package de.lorletec.api.base;

import de.lorletec.api.model.common.ApiError;

/**
 * Any failure of an API call. Unchecked, so callers catch it only where they handle it.
 */
public class ApiException extends RuntimeException {

    public final BaseApiResponse error;

    public ApiException(BaseApiResponse error, Throwable cause) {
        super(error.code + ": " + error.message, cause);
        this.error = error;
    }

    /**
     * True when the server could not be reached because there is no internet (unknown host).
     */
    public boolean isNetworkNotAvailable() {
        return error.code == ApiError.UNKNOWN_HOST;
    }
}
