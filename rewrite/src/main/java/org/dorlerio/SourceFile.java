/*
 * The root tree of one file; printAll prints it from a fresh root cursor, and Recipe.run compares
 * that text before and after a run.
 */
package org.dorlerio;

import java.nio.file.Path;

public interface SourceFile extends Tree {
    Path getSourcePath();

    default String printAll() {
        return print(new Cursor(null, Cursor.ROOT_VALUE));
    }
}
