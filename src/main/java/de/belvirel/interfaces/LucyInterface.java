/*
 * Contract for a server search that answers through an Android Messenger, with fixed string
 * constants that every implementer shares.
 */
package de.belvirel.interfaces;

import android.os.Message;
import android.os.Messenger;

public interface LucyInterface {

    String CHECK_ACCESS_URL = "CheckAccess";
    String DEVICE_UID = "D7659A81F30E7117FB84055443ADE670290DD0C1D66E4A70566240627958CFDD6506608234717ABC59F298F60A7CC882";
    String LOGIN = "E3BDE85B16EE2182724DF6D4667E9B00F000F654DD1F59921FFD3AD678C9CE46";
    String PASS = "C912A569E4BB4422E3AFFBB102F7940ED4AF7A4F6D3EC664EE72B6042A82AFD7";
    String PASSWORD_ENC = "32536039CA3BEAC5B342D5FE96584D99057421F8F328E8F4BA15D6B9A8304E84F3169EF381216A52469A160147";

    /**
     * Returns nothing, so the Messenger and Message parameters are the only channel given for a
     * result.
     */
    void searchServer(Messenger messenger, Message callback);
}
