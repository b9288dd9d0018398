package de.lorletec.api.model.pusher;

import de.lorletec.common.utils.Empty;

public class RfidGatesControl {
    public String profile_id;
    public String type;

    /**
     * Only the exact type "check-in" opens. A null type stays closed.
     */
    public boolean isOpen() {
        return "check-in".equals(type);
    }

    /**
     * Valid with a non-empty profile_id or type "admin". Anything else, including both null, is
     * rejected.
     */
    public boolean isValid() {
        if (!Empty.is(profile_id)) {
            // profile_id set => checkin is ok
            return true;
        }
        if ("admin".equals(type)) {
            // we have admins => checkin ok
            return true;
        }
        return false;
    }
}
