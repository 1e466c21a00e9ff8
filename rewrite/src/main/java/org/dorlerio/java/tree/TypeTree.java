/*
 * A TypedTree that ScalaParser can place where a type is expected.
 */
package org.dorlerio.java.tree;

public interface TypeTree extends TypedTree {
}
