package org.dorlerio.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class ListUtils {
    private ListUtils() {
    }

    /**
     * Maps each element; null results are dropped. The same list comes back when every element maps
     * to itself.
     */
    public static <T> List<T> map(List<T> list, UnaryOperator<T> fn) {
        List<T> mapped = new ArrayList<>(list.size());
        boolean changed = false;
        for (T t : list) {
            T u = fn.apply(t);
            changed |= u != t;
            if (u != null) {
                mapped.add(u);
            }
        }
        return changed ? mapped : list;
    }
}
