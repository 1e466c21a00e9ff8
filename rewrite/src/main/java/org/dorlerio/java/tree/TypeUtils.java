/*
 * Static type checks: isOfClassType is true only for the String primitive named java.lang.String.
 */
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public class TypeUtils {
    private TypeUtils() {
    }

    public static boolean isOfClassType(@Nullable JavaType type, String fullyQualifiedName) {
        return type == JavaType.Primitive.String && "java.lang.String".equals(fullyQualifiedName);
    }
}
