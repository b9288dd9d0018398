package de.lorletec.api.base;

import de.lorletec.api.model.common.ApiError;
import de.lorletec.api.modelR8.TitleSubtitleError;

import java.util.List;

/**
 * The error model of the API, read from the body of a failed response or built from the HTTP
 * status or the exception when there is none. Codes below 100 are the client's own: 1 no
 * internet (unknown host), 0 any other failure.
 */
public class BaseApiResponse {
    public int code;
    public String message;
    public List<ApiError> errors;
    /** title and subtitle meant for the user */
    public TitleSubtitleError desc_obj;

    public BaseApiResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
