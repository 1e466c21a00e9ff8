package org.dorlerio.scala.recipes.migrate;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Statement;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds traits with `var` initialization that may need review for Scala 3.
 * <p>
 * In Scala 3, trait initialization semantics changed, so traits with
 * initialized `var` fields may need review.
 */
public class ReviewTraitVarInit extends Recipe {

    @Getter
    final String displayName = "Review trait var initialization for Scala 3";

    @Getter
    final String description = "Finds traits that have initialized `var` fields. " +
               "In Scala 3, trait initialization semantics changed and these may need review.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Nested traits get their own visit through super, so only this declaration's
                // direct body statements are scanned below.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                // Only check interface declarations (traits are parsed as Interface kind)
                if (cd.getKind() != J.ClassDeclaration.Kind.Type.Interface) {
                    return cd;
                }
                // A trait without a body has nothing to check.
                if (cd.getBody() == null) {
                    return cd;
                }
                // Look for variable declarations with initializers and var modifier
                for (Statement stmt : cd.getBody().getStatements()) {
                    if (stmt instanceof J.VariableDeclarations) {
                        J.VariableDeclarations varDecl = (J.VariableDeclarations) stmt;
                        // Check for mutable (non-final) field: in J model, no Final modifier = var
                        boolean isVar = true;
                        // Any Final modifier marks the declaration as a `val`; no other modifier
                        // changes the outcome.
                        for (J.Modifier mod : varDecl.getModifiers()) {
                            if (mod.getType() == J.Modifier.Type.Final) {
                                isVar = false;
                                break;
                            }
                        }
                        if (isVar && hasInitializer(varDecl)) {
                            // The marker goes on the whole trait and the scan stops at the first
                            // match, so a trait is reported once.
                            return SearchResult.found(cd, "Trait with initialized var field may need review for Scala 3");
                        }
                    }
                }
                return cd;
            }

            // True if at least one declared name has an initializer; a declaration with no
            // variables gives false.
            private boolean hasInitializer(J.VariableDeclarations varDecl) {
                for (J.VariableDeclarations.NamedVariable namedVariable : varDecl.getVariables()) {
                    if (namedVariable.getInitializer() != null) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
