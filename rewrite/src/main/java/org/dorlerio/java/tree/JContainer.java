package org.dorlerio.java.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Markers;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A bracketed, comma-separated list: the whitespace before the opening bracket, and each element
 * with the whitespace before the comma or closing bracket after it.
 */
@Value
@With
public class JContainer<T> {
    Space before;
    List<JRightPadded<T>> padding;
    Markers markers;

    public List<T> getElements() {
        return padding.stream().map(JRightPadded::getElement).collect(Collectors.toList());
    }
}
