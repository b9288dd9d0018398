/*
 * Maps every element of a collection through a caller-supplied converter, either into a new
 * ArrayList in iteration order or into a HashSet where equal results collapse. Both return null,
 * not an empty container, for null or empty input.
 */
package de.lorletec.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("unused")
public class Collections {

    public interface AddNew<DST, SRC> {
        DST create(SRC src);
    }

    public static <DST, SRC> List<DST> addAll(Collection<SRC> src, AddNew<DST, SRC> func) {
        if (Empty.is(src)) return null;
        List<DST> list = new ArrayList<>(src.size());
        for (SRC s : src) list.add(func.create(s));
        return list;
    }

    public static <DST, SRC> HashSet<DST> putAll(Collection<SRC> src, AddNew<DST, SRC> func) {
        if (Empty.is(src)) return null;
        HashSet<DST> set = new HashSet<>(src.size());
        for (SRC s : src) set.add(func.create(s));
        return set;
    }

}
