package org.dorlerio.java.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Markers;

/**
 * An element with the whitespace before the punctuation that follows it.
 */
@Value
@With
public class JRightPadded<T> {
    T element;
    Space after;
    Markers markers;

    public static <T> JRightPadded<T> build(T element) {
        return new JRightPadded<>(element, Space.EMPTY, Markers.EMPTY);
    }
}
