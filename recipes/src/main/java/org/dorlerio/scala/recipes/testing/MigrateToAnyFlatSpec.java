/*
 * Migrates ScalaTest FlatSpec usage to AnyFlatSpec in two places. visitImport rewrites an import
 * printed exactly as org.scalatest.FlatSpec into org.scalatest.flatspec.AnyFlatSpec. It keeps the
 * existing chain up to the scalatest segment and adds two new segments. visitClassDeclaration
 * renames FlatSpec to AnyFlatSpec in the extends clause and in each implemented type through
 * renameIdentifier.
 */
package org.dorlerio.scala.recipes.testing;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JLeftPadded;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.ScalaIsoVisitor;

/**
 * Renames {@code FlatSpec} to {@code AnyFlatSpec} (ScalaTest 3.x migration).
 * Also updates the corresponding import.
 */
public class MigrateToAnyFlatSpec extends Recipe {

    @Getter
    final String displayName = "Migrate from `FlatSpec` to `AnyFlatSpec`";

    @Getter
    final String description = "Renames `FlatSpec` to `AnyFlatSpec` in extends clauses and updates the import from " +
               "`org.scalatest.FlatSpec` to `org.scalatest.flatspec.AnyFlatSpec` (ScalaTest 3.x).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new ScalaIsoVisitor<ExecutionContext>() {
            // Handle import: org.scalatest.FlatSpec -> org.scalatest.flatspec.AnyFlatSpec
            @Override
            public J.Import visitImport(J.Import importDecl, ExecutionContext ctx) {
                J.Import im = super.visitImport(importDecl, ctx);
                if (im.getQualid() == null) {
                    return im;
                }
                String qualidText = im.getQualid().print(getCursor());
                // Exact text equality, so org.scalatest.FlatSpecLike or any other name is left
                // alone.
                if ("org.scalatest.FlatSpec".equals(qualidText)) {
                    return im.withQualid(buildNewImportQualid(im.getQualid()));
                }
                return im;
            }

            // For org.scalatest.FlatSpec, findSegment returns the org.scalatest node. That node is
            // wrapped as org.scalatest.flatspec and then as org.scalatest.flatspec.AnyFlatSpec,
            // and the old last name is dropped. Only the outer node takes the old prefix, so
            // spacing after the import keyword is kept, and none of the new nodes carries a type.
            // Without a scalatest segment the original qualid is returned unchanged.
            private J.FieldAccess buildNewImportQualid(J.FieldAccess qualid) {
                // Build org.scalatest.flatspec.AnyFlatSpec from the existing qualid
                // Find the "scalatest" segment to build from there
                J.FieldAccess scalatestFa = findSegment(qualid, "scalatest");
                if (scalatestFa == null) {
                    return qualid;
                }
                // Build ...scalatest.flatspec.AnyFlatSpec
                J.FieldAccess flatspecFa = new J.FieldAccess(
                        Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                        scalatestFa,
                        new JLeftPadded<>(Space.EMPTY,
                                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                                        Collections.emptyList(), "flatspec", null, null),
                                Markers.EMPTY),
                        null
                );
                return new J.FieldAccess(
                        Tree.randomId(), qualid.getPrefix(), Markers.EMPTY,
                        flatspecFa,
                        new JLeftPadded<>(Space.EMPTY,
                                new J.Identifier(Tree.randomId(), Space.EMPTY, Markers.EMPTY,
                                        Collections.emptyList(), "AnyFlatSpec", null, null),
                                Markers.EMPTY),
                        null
                );
            }

            // Checks the rightmost name first and then walks leftward through the target chain. It
            // returns null once a target is not a field access, for instance at the leading
            // identifier org.
            private J.FieldAccess findSegment(J.FieldAccess fa, String name) {
                if (fa.getName().getSimpleName().equals(name)) {
                    return fa;
                }
                if (fa.getTarget() instanceof J.FieldAccess) {
                    return findSegment((J.FieldAccess) fa.getTarget(), name);
                }
                return null;
            }

            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                if (cd.getExtends() != null) {
                    TypeTree ext = cd.getExtends();
                    TypeTree renamed = renameIdentifier(ext, "FlatSpec", "AnyFlatSpec");
                    // renameIdentifier returns the same instance when nothing matched, so this
                    // identity test replaces the extends clause only after an actual rename.
                    if (renamed != ext) {
                        cd = cd.withExtends(renamed);
                    }
                }

                if (cd.getImplements() != null) {
                    // Each implemented type goes through the same rename, and the list is replaced
                    // with the mapped copy.
                    List<TypeTree> newImpls = cd.getImplements().stream()
                            .map(impl -> renameIdentifier(impl, "FlatSpec", "AnyFlatSpec"))
                            .collect(Collectors.toList());
                    cd = cd.withImplements(newImpls);
                }

                return cd;
            }

            // Renames an identifier by its simple name, or a field access by its last name, so
            // org.scalatest.FlatSpec becomes org.scalatest.AnyFlatSpec. When a field access's last
            // name differs, it recurses into the target if that is a type tree. Any other kind of
            // type tree is returned unchanged.
            private TypeTree renameIdentifier(TypeTree typeTree, String from, String to) {
                if (typeTree instanceof J.Identifier) {
                    J.Identifier ident = (J.Identifier) typeTree;
                    if (from.equals(ident.getSimpleName())) {
                        return ident.withSimpleName(to);
                    }
                } else if (typeTree instanceof J.FieldAccess) {
                    J.FieldAccess fa = (J.FieldAccess) typeTree;
                    if (from.equals(fa.getName().getSimpleName())) {
                        return fa.withName(fa.getName().withSimpleName(to));
                    }
                    if (fa.getTarget() instanceof TypeTree) {
                        Expression newTarget = (Expression) renameIdentifier((TypeTree) fa.getTarget(), from, to);
                        if (newTarget != fa.getTarget()) {
                            return fa.withTarget(newTarget);
                        }
                    }
                }
                return typeTree;
            }
        };
    }
}
