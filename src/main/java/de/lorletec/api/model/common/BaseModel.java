/*
 * Adds a created date to the id and updated date it inherits from BaseResponse.
 */
package de.lorletec.api.model.common;

import java.util.Date;

public class BaseModel extends BaseResponse {

    public Date created;
}
