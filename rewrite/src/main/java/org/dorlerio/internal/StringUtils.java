/*
 * Null, empty and whitespace-only strings count as blank.
 */
package org.dorlerio.internal;

import org.jspecify.annotations.Nullable;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(@Nullable String s) {
        return s == null || s.trim().isEmpty();
    }
}
