/*
 * Marks try statements whose finally block holds a throw statement with a search-result message.
 * The try is visited first. Its finally block, when present, is scanned by containsThrow, and on a
 * hit the whole try node is returned wrapped as found.
 */
package org.dorlerio.scala.recipes.safety;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaVisitor;

/**
 * Flags {@code throw} statements inside {@code finally} blocks, which can mask the original exception.
 */
public class AvoidThrowInFinally extends Recipe {

    @Getter
    final String displayName = "Avoid throwing in finally blocks";

    @Getter
    final String description = "Finds `throw` statements inside `finally` blocks. Throwing in a `finally` block can mask the original exception, making debugging harder.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaVisitor<ExecutionContext>() {
            @Override
            public J visitTry(J.Try tryable, ExecutionContext ctx) {
                J.Try t = (J.Try) super.visitTry(tryable, ctx);
                J.Block finallyBlock = t.getFinally();
                if (finallyBlock != null && containsThrow(finallyBlock)) {
                    return SearchResult.found(t, "Throwing in finally block can mask original exception");
                }
                return t;
            }

            // Recurses only through J.Block nodes. A throw directly in the finally block, or in a
            // nested bare block, is found. Any node that is neither a throw nor a block returns
            // false without being searched, so a throw inside an if statement is not reached.
            private boolean containsThrow(Tree tree) {
                if (tree instanceof J.Throw) {
                    return true;
                }
                // Check inside blocks
                if (tree instanceof J.Block) {
                    for (Statement stmt : ((J.Block) tree).getStatements()) {
                        if (containsThrow(stmt)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }
}
