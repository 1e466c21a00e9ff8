/*
 * Declares the node types that exist only for Scala. CompilationUnit is the root of a parsed file:
 * an immutable node with Lombok getters and with-methods, whose acceptScala sends a ScalaVisitor
 * to visitCompilationUnit.
 */
package org.dorlerio.scala.tree;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.With;
import lombok.experimental.FieldDefaults;
import org.dorlerio.SourceFile;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.ScalaVisitor;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * The Scala-only nodes.
 */
public interface S extends J {

    /**
     * A Scala file: its top-level statements and the whitespace at its end.
     */
    @Getter
    @With
    @AllArgsConstructor
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    final class CompilationUnit extends J.Node implements S, SourceFile {
        UUID id;
        Space prefix;
        Markers markers;
        Path sourcePath;
        List<Statement> statements;
        /**
         * Whitespace after the last statement; when the last statements are removed, the visitor
         * splices their line start into it.
         */
        Space eof;

        @Override
        public <P> J acceptScala(ScalaVisitor<P> v, P p) {
            return v.visitCompilationUnit(this, p);
        }
    }
}
