package org.dorlerio.scala.recipes.cleanup;

import lombok.Getter;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Finds public var fields and adds SearchResult markers.
 */
public class EncapsulateField extends Recipe {

    @Getter
    final String displayName = "Encapsulate public mutable fields";

    @Getter
    final String description = "Finds public `var` fields in classes. Public mutable fields break encapsulation; consider using a private var with accessor methods.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations v = super.visitVariableDeclarations(multiVariable, ctx);

                // Check if this is a `var` (not `val`) — in Scala, `var` has no Final modifier
                boolean isVar = true;
                boolean isPrivate = false;
                boolean isProtected = false;
                // All modifiers are scanned because the three flags are independent. A declaration
                // with no modifiers at all ends up as a var with no access modifier, which is
                // treated as public.
                for (J.Modifier m : v.getModifiers()) {
                    if (m.getType() == J.Modifier.Type.Final) {
                        isVar = false;
                    }
                    if (m.getType() == J.Modifier.Type.Private) {
                        isPrivate = true;
                    }
                    if (m.getType() == J.Modifier.Type.Protected) {
                        isProtected = true;
                    }
                }

                // Only Private and Protected exclude a declaration. Package-qualified or other
                // access forms count as public here.
                if (isVar && !isPrivate && !isProtected) {
                    // Only declarations directly inside a class body are reported
                    Cursor parent = getCursor().getParentTreeCursor();
                    if (!(parent.getValue() instanceof J.Block) ||
                        !(parent.getParentTreeCursor().getValue() instanceof J.ClassDeclaration)) {
                        // Locals of a method body, parameters and other positions outside a class
                        // body are skipped.
                        return v;
                    }
                    return SearchResult.found(v, "Public mutable field; consider using private var with accessor methods");
                }
                return v;
            }
        };
    }
}
