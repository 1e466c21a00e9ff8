package org.dorlerio.java.marker;

import lombok.Value;
import org.dorlerio.marker.Marker;

import java.util.UUID;

/**
 * On a return: only its expression is printed.
 */
@Value
public class ImplicitReturn implements Marker {
    UUID id;
}
