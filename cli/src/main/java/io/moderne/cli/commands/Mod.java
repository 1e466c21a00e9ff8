/*
 * Runs the active recipe over every .scala regular file under a directory and renders each result
 * as unified-diff text. run loads the recipe, parses the sorted files with paths relative to the
 * directory, and runs the recipe once over the whole list. It then splits each result's before and
 * after prints with lines and hands them to the difflib utilities. main only checks the arguments
 * and maps failures to exit codes.
 */
package io.moderne.cli.commands;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import io.moderne.cli.CommandException;
import io.moderne.cli.recipe.ActiveRecipe;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.scala.ScalaParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@code mod run <dir> --active-recipe}: runs the active recipe over the Scala files under dir and
 * prints the changes as a unified diff that {@code git apply} in dir accepts.
 */
public class Mod {
    public static void main(String[] args) {
        // Exactly three arguments in this order are accepted; anything else exits with status 2
        // before any recipe is loaded.
        if (args.length != 3 || !"run".equals(args[0]) || !"--active-recipe".equals(args[2])) {
            System.err.println("Usage: mod run <dir> --active-recipe");
            System.exit(2);
        }
        try {
            System.out.print(run(Paths.get(args[1])));
        } catch (CommandException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    static String run(Path dir) {
        Recipe recipe = ActiveRecipe.load(dir).getRecipe();

        List<SourceFile> sourceFiles = new ArrayList<>();
        // Files.walk is lazy and holds directory handles, so try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorting fixes the order in which files are parsed, so repeated runs hand the recipe
            // the same list.
            for (Path file : files.filter(f -> f.toString().endsWith(".scala") && Files.isRegularFile(f))
                    .sorted().collect(Collectors.toList())) {
                // Source paths are relative to dir, which keeps the diff headers valid for git
                // apply inside dir. readString decodes UTF-8, and bytes that don't decode raise an
                // IOException, which the catch below turns into a CommandException.
                sourceFiles.add(new ScalaParser().parse(dir.relativize(file), Files.readString(file)));
            }
        } catch (IOException e) {
            throw new CommandException("Failed to read the Scala files under " + dir, e);
        }

        List<Result> results = recipe.run(sourceFiles, new ExecutionContext());
        // An empty result list means the recipe changed nothing, so a one-line message is printed
        // instead of an empty diff.
        if (results.isEmpty()) {
            return "No changes: " + recipe.getName() + " changed none of the " + sourceFiles.size() +
                   " Scala files under " + dir + "\n";
        }
        StringBuilder diff = new StringBuilder();
        for (Result result : results) {
            // Backslashes become slashes so headers read the same on Windows; both header names
            // use the before path.
            String path = result.getBefore().getSourcePath().toString().replace('\\', '/');
            List<String> before = lines(result.getBefore().printAll());
            List<String> after = lines(result.getAfter().printAll());
            // Uses three lines of context. The a/ and b/ prefixes match git's default, so git
            // apply strips them with its usual -p1.
            for (String line : UnifiedDiffUtils.generateUnifiedDiff("a/" + path, "b/" + path, before,
                    DiffUtils.diff(before, after), 3)) {
                diff.append(line).append('\n');
            }
        }
        return diff.toString();
    }

    /**
     * The lines without their newline; a carriage return stays, so CRLF files patch cleanly. A last
     * line without a newline carries the marker that tells git so.
     */
    private static List<String> lines(String text) {
        // The limit of -1 keeps the trailing empty string. "x\ny\n" splits into x, y and an empty
        // last entry, which is dropped; "x\ny" ends in y, which gets the marker; empty text gives
        // an empty list.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        int last = lines.size() - 1;
        if (lines.get(last).isEmpty()) {
            lines.remove(last);
        } else {
            // The marker rides inside the last line, so it prints as its own line straight after
            // it, as in "-object B { val z = ys.head }" followed by the marker.
            lines.set(last, lines.get(last) + "\n\\ No newline at end of file");
        }
        return lines;
    }
}
