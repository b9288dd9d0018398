package de.lorletec.common.utils;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * To test if a resource is empty
 */
@SuppressWarnings("unused")
public class Empty {

    /**
     * @param collection a List, Set...
     * @return true if we know for sure that there are no items inside
     */
    public static boolean is(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean is(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean is(CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0;
    }

    public static boolean is(Number number) {
        // equals(0) compares with an Integer, so only an Integer zero counts as empty. A Long or
        // Double zero does not.
        return number == null || number.equals(0);
    }

    public static boolean is(Date date) {
        // A Date at the epoch instant counts as empty.
        return date == null || date.getTime() == 0;
    }

    public static boolean is(Object[] os) {
        return os == null || os.length == 0;
    }

    public static boolean is(byte[] bs) {
        return bs == null || bs.length == 0;
    }
}
