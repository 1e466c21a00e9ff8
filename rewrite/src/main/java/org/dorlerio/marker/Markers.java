/*
 * Holds an id and a list of markers: build copies the given collection under a fresh id, findFirst
 * returns the first marker of the given class, and add returns a new Markers rather than changing
 * this one.
 */
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

@Value
public class Markers {
    /**
     * EMPTY has one random id, which add keeps in each Markers it derives from it.
     */
    public static final Markers EMPTY = new Markers(Tree.randomId(), Collections.emptyList());

    UUID id;
    List<Marker> markers;

    public static Markers build(Collection<? extends Marker> markers) {
        return new Markers(Tree.randomId(), new ArrayList<>(markers));
    }

    public <M extends Marker> Optional<M> findFirst(Class<M> type) {
        return markers.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    public Markers add(Marker marker) {
        List<Marker> added = new ArrayList<>(markers);
        added.add(marker);
        return new Markers(id, added);
    }
}
