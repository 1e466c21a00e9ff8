package org.dorlerio.scala.marker;

import lombok.Value;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Marker;

import java.util.UUID;

/**
 * On a statement followed by a semicolon: the whitespace before the semicolon.
 */
@Value
public class Semicolon implements Marker {
    UUID id;
    Space prefix;
}
