/*
 * Contract for saving and reading back cached RFID strings, plus three key-name constants whose
 * values equal their names.
 */
package de.belvirel.interfaces;

import java.util.HashSet;
import java.util.List;

public interface Solarium {
    String COOLDOWN_ENDS_AT = "COOLDOWN_ENDS_AT";
    String UNDRESS_ENDS_AT = "UNDRESS_ENDS_AT";
    public static final String SUN_ENDS_AT = "SUN_ENDS_AT";

    void saveRfids(List<String> rfids);

    HashSet<String> getCachedRdifs();
}
