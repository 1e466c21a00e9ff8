/*
 * Checks the launcher's extraction of a jar into a cache directory. It covers which entries are
 * copied, the .extraction-complete marker, and when the private needsExtraction reports that the
 * cache is stale.
 */
package io.moderne.cli.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ModerneLauncherTest {
    @TempDir
    Path tmp;

    /**
     * Builds a jar in which each entry's content is its own name, so a read-back can be compared
     * with its path; an existing file is overwritten.
     */
    static Path jar(Path jar, String... entries) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return jar;
    }

    @Test
    void extractsBundledJarsAndMetadataThenWritesTheFingerprint() throws IOException {
        // Only direct children of META-INF/lib, META-INF/cli and META-INF/modmaven are expected
        // out. The nested lib/deep jar, other META-INF folders and entries outside META-INF are
        // not.
        Path jar = jar(tmp.resolve("mod.jar"), "META-INF/lib/a.jar", "META-INF/lib/deep/b.jar",
                "META-INF/cli/cli.jar", "META-INF/modmaven/x.xml", "META-INF/other/y.xml", "META-INF/root.txt", "root.txt");
        Path dir = tmp.resolve("cache");
        ModerneLauncher.extract(jar, dir);
        for (String out : new String[]{"META-INF/lib/a.jar", "META-INF/cli/cli.jar", "META-INF/modmaven/x.xml"}) {
            assertEquals(out, Files.readString(dir.resolve(out)));
        }
        for (String skipped : new String[]{"META-INF/lib/deep", "META-INF/other", "META-INF/root.txt", "root.txt"}) {
            assertFalse(Files.exists(dir.resolve(skipped)), skipped);
        }
        String marker = Files.readString(dir.resolve(".extraction-complete"));
        // The marker starts with the jar's absolute path and ends with its size, each joined by
        // "|".
        assertTrue(marker.startsWith(jar.toAbsolutePath() + "|") && marker.endsWith("|" + Files.size(jar)), marker);
    }

    @Test
    void reExtractsWhenTheJarNoLongerMatchesTheMarkerEvenIfOlder() throws Exception {
        // needsExtraction is reached by reflection because the test cannot see it.
        Method needsExtraction = ModerneLauncher.class.getDeclaredMethod("needsExtraction", Path.class, Path.class);
        needsExtraction.setAccessible(true);
        Path jar = jar(tmp.resolve("mod.jar"), "META-INF/lib/a.jar");
        Path dir = tmp.resolve("cache");
        ModerneLauncher.extract(jar, dir);
        assertEquals(false, needsExtraction.invoke(null, dir, jar));
        // A second entry changes the jar's size, and the epoch timestamp makes the jar older than
        // the marker, yet it must still count as stale.
        jar(jar, "META-INF/lib/a.jar", "META-INF/lib/b.jar");
        Files.setLastModifiedTime(jar, FileTime.fromMillis(0));
        assertEquals(true, needsExtraction.invoke(null, dir, jar));
        Files.delete(dir.resolve(".extraction-complete"));
        // A directory in the marker's place can't be read as a file, and this case is expected to
        // keep the current extraction.
        Files.createDirectory(dir.resolve(".extraction-complete"));
        assertEquals(false, needsExtraction.invoke(null, dir, jar), "an unreadable marker keeps the extraction");
    }
}
