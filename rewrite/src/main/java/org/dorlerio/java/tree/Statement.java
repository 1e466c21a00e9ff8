/*
 * Marker type for J nodes that ScalaParser can place in a statement list.
 */
package org.dorlerio.java.tree;

public interface Statement extends J {
}
