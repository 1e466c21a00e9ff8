/*
 * A TypedTree node usable as a value; it adds no members.
 */
package org.dorlerio.java.tree;

public interface Expression extends TypedTree {
}
