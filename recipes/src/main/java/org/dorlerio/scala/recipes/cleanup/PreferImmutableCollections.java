package org.dorlerio.scala.recipes.cleanup;

import java.util.Set;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Replaces imports of {@code scala.collection.mutable.*} with
 * {@code scala.collection.immutable.*}. Idiomatic Scala prefers
 * immutable collections.
 */
public class PreferImmutableCollections extends Recipe {

    /**
     * The names that scala.collection.immutable has as well; a mutable-only class such as ListBuffer
     * has no immutable counterpart to import.
     */
    private static final Set<String> IMMUTABLE_TOO = Set.of("_", "ArraySeq", "BitSet", "HashMap",
            "HashSet", "IndexedSeq", "Iterable", "ListMap", "LongMap", "Map", "Queue", "Seq", "SeqMap", "Set",
            "SortedMap", "SortedSet", "TreeMap", "TreeSet");

    @Override
    public String getDisplayName() {
        return "Prefer immutable collections";
    }

    @Override
    public String getDescription() {
        return "Replaces imports of `scala.collection.mutable.*` with " +
                "`scala.collection.immutable.*`. Idiomatic Scala prefers immutable collections.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                // The qualid is printed and matched as text, so any import whose path contains
                // "scala.collection.mutable" and names a collection that immutable has too is
                // rewritten; replaceMutable then renames only the segment named "mutable".
                if (im.getQualid() != null && im.getQualid().print(getCursor()).contains("scala.collection.mutable") &&
                    IMMUTABLE_TOO.contains(im.getQualid().getName().getSimpleName())) {
                    return im.withQualid(replaceMutable(im.getQualid()));
                }
                return im;
            }

            // Walks from the rightmost name toward the root and renames the first segment named
            // "mutable". For scala.collection.mutable.HashMap, HashMap is checked first,
            // then its target's name "mutable" becomes "immutable". The input comes back unchanged
            // if no segment matches.
            private J.FieldAccess replaceMutable(J.FieldAccess qualid) {
                if ("mutable".equals(qualid.getName().getSimpleName())) {
                    return qualid.withName(qualid.getName().withSimpleName("immutable"));
                }
                Expression target = qualid.getTarget();
                if (target instanceof J.FieldAccess) {
                    return qualid.withTarget(replaceMutable((J.FieldAccess) target));
                }
                return qualid;
            }
        };
    }
}
