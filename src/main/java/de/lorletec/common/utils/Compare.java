package de.lorletec.common.utils;

import java.util.HashSet;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"}) //public API
public class Compare {

    /**
     * Compares two object for equality<br>
     * Checks for nulls and uses equals() method of the first object
     * @param o1 any object
     * @param o2 any object
     * @return true if objects are equal
     */
    public static boolean equals(Object o1, Object o2) {
        if (o1 == null && o2 == null) return true;
        // A null o1 with a non-null o2 gives false. Only o1.equals is consulted.
        return o1 != null && o1.equals(o2);
    }

    public static boolean equals(Integer i, String s) {
        // An Integer that is null or 0 and a String that is null or "" count as equal, so 0 and ""
        // gives true. Otherwise the decimal text is compared, so 12 and "12" gives true.
        if (Empty.is(i) && Empty.is(s)) return true;
        return String.valueOf(i).equals(s);
    }

    public static boolean equals(String s1, String s2) {
        // Null and "" are treated as equal.
        return s1 == null || s2 == null ? Empty.is(s1) && Empty.is(s2) : s1.equals(s2);
    }

    public static HashSet<String> equalsAndSet(HashSet<String> s1, HashSet<String> s2) {
        // Returns null when both sets hold the same strings, otherwise s2. Both empty gives null.
        if (Empty.is(s1) && Empty.is(s2)) return null;

        if (Empty.is(s1) && !Empty.is(s2)) return s2;

        if (s2 == null || s1.size() != s2.size()) {
            return s2;
        }

        for (String s : s1) {
            if (!s2.contains(s)) return s2;
        }
        return null;
    }

    public static <T> boolean equalsList(List<T> l1, List<T> l2) {
        int c1 = l1 == null ? 0 : l1.size();
        int c2 = l2 == null ? 0 : l2.size();
        // Null and empty lists are equal. Elements are compared in order with l1's equals.
        if (c1 == 0 && c2 == 0) return true;
        if (c1 != c2) return false;
        for (int i = 0; i < c1; i++) {
            if (!l1.get(i).equals(l2.get(i))) return false;
        }
        return true;
    }
}
