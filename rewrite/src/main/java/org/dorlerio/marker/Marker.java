/*
 * Extra data attached to a node through Markers, told apart by its UUID.
 */
package org.dorlerio.marker;

import java.util.UUID;

public interface Marker {
    UUID getId();
}
