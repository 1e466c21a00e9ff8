/*
 * Marks Scala variable declarations whose written type mentions Any, without changing them. The
 * declared type expression is turned into text and searched for the substring, and a match adds a
 * SearchResult marker to the whole declaration.
 */
package org.dorlerio.scala.recipes.cleanup;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds variable declarations whose type expression contains {@code Any}.
 * Type {@code Any} is the Scala equivalent of {@code Object} and is
 * usually too broad; prefer a more specific type.
 */
public class PreferSpecificTypes extends Recipe {

    @Override
    public String getDisplayName() {
        return "Prefer specific types over `Any`";
    }

    @Override
    public String getDescription() {
        return "Finds variable declarations whose type expression contains `Any`. " +
                "Type `Any` is the Scala equivalent of `Object` and is usually too broad.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations v = super.visitVariableDeclarations(multiVariable, ctx);
                TypeTree typeExpr = v.getTypeExpression();
                // A declaration with no written type has a null type expression here and is never
                // marked.
                if (typeExpr != null) {
                    String typeText = typeExpr.toString().trim();
                    // This is a plain substring test, so Map[String, Any], AnyRef and any other
                    // name containing those three letters all match.
                    if (typeText.contains("Any")) {
                        return SearchResult.found(v, "Type Any is too broad; consider using a more specific type");
                    }
                }
                return v;
            }
        };
    }
}
