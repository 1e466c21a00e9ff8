package org.dorlerio.java.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Markers;

/**
 * An element with the whitespace before the keyword or punctuation that comes ahead of it.
 */
@Value
@With
public class JLeftPadded<T> {
    Space before;
    T element;
    Markers markers;
}
