package org.dorlerio.java.tree;

/**
 * The type of an expression, where the parser knows it: only literals carry one.
 */
public interface JavaType {
    enum Primitive implements JavaType {
        Boolean, Char, Double, Float, Int, Long, Null, String
    }
}
