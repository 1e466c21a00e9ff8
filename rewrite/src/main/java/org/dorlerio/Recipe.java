package org.dorlerio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Recipe {
    public abstract String getDisplayName();

    public abstract String getDescription();

    /**
     * The name the recipe is looked up by.
     */
    public String getName() {
        return getClass().getName();
    }

    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            public Tree visit(Tree tree, ExecutionContext ctx) {
                return tree;
            }
        };
    }

    /**
     * Recipes run in order after this one's visitor.
     */
    public List<Recipe> getRecipeList() {
        return Collections.emptyList();
    }

    /**
     * Runs the visitor and then the recipe list over every source file, and returns the files whose
     * printed text changed.
     */
    public List<Result> run(List<? extends SourceFile> sourceFiles, ExecutionContext ctx) {
        List<Result> results = new ArrayList<>();
        for (SourceFile before : sourceFiles) {
            SourceFile after = visit(before, ctx);
            if (!before.printAll().equals(after.printAll())) {
                results.add(new Result(before, after));
            }
        }
        return results;
    }

    private SourceFile visit(SourceFile sourceFile, ExecutionContext ctx) {
        SourceFile after = (SourceFile) getVisitor().visit(sourceFile, ctx);
        for (Recipe recipe : getRecipeList()) {
            after = recipe.visit(after, ctx);
        }
        return after;
    }
}
