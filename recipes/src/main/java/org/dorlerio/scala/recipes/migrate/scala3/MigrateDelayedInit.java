package org.dorlerio.scala.recipes.migrate.scala3;

import java.util.regex.Pattern;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds classes or objects extending `DelayedInit` or `App` and marks them.
 * `DelayedInit` was deprecated in Scala 2.13 and removed in Scala 3.
 * `scala.App` relies on `DelayedInit` and should be migrated to `@main`.
 */
public class MigrateDelayedInit extends Recipe {

    /**
     * The whole type name, so that names such as AppConfig or BaseApplication do not match.
     */
    private static final Pattern DELAYED_INIT_PATTERN = Pattern.compile("\\b(DelayedInit|App)\\b");

    @Getter
    final String displayName = "Migrate from `DelayedInit`/`App` to `@main`";

    @Getter
    final String description = "Finds classes or objects extending `DelayedInit` or `App`. " +
               "The `DelayedInit` trait was deprecated in Scala 2.13 and removed in Scala 3. " +
               "Use `@main` annotation instead.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Search-only recipe: it marks class declarations and never changes their source.
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Children are visited first, so nested classes get their own markers before the
                // outer class is checked.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                // Check extends clause
                if (cd.getExtends() != null) {
                    // Matching runs on the printed type text, so simple and qualified names such
                    // as scala.App are both found.
                    String extendsText = cd.getExtends().print(getCursor());
                    if (DELAYED_INIT_PATTERN.matcher(extendsText).find()) {
                        return SearchResult.found(cd, "DelayedInit/App trait is deprecated; use @main annotation in Scala 3");
                    }
                }

                // Check implements clause
                if (cd.getImplements() != null) {
                    // The first matching parent type returns, so a class gets at most one marker.
                    for (TypeTree impl : cd.getImplements()) {
                        String text = impl.print(getCursor());
                        if (DELAYED_INIT_PATTERN.matcher(text).find()) {
                            return SearchResult.found(cd, "DelayedInit/App trait is deprecated; use @main annotation in Scala 3");
                        }
                    }
                }

                return cd;
            }
        };
    }
}
