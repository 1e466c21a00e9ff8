/*
 * Starts the CLI by copying the dependency jars and selected metadata nested in its own jar into a
 * per-version cache directory, then loading the main command class through a class loader built
 * only over that directory. main resolves the directory, and re-extracts when the marker file is
 * missing or its stored fingerprint differs from the running jar's. It then either prints the
 * directory (for --extract-only) or launches. extract writes the marker last, so an extraction cut
 * short leaves no marker and is redone on the next run.
 */
package io.moderne.cli.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Launcher for the moderne CLI. Extracts bundled dependency JARs when needed,
 * then launches Mod.main() in a separate classloader.
 */
public class ModerneLauncher {

    private static final String MOD_MAIN_CLASS = "io.moderne.cli.commands.Mod";
    private static final String LIB_PREFIX = "META-INF/lib/";
    private static final String CLI_JAR_PREFIX = "META-INF/cli/";
    private static final String METADATA_PREFIX = "META-INF/";
    /**
     * Each entry ends with '/' because extract compares it against the first path segment after
     * META-INF/ with its slash included.
     */
    private static final Set<String> METADATA_DIRS = Set.of(
            "modmaven/", "modgradle/", "modmaven-metadata/",
            "modgradle-metadata/", "shared/"
    );

    public static void main(String[] args) throws Exception {
        Path cacheDir = resolveExtractionDir();
        Path jarPath = getOwnJarPath();

        // jarPath is null when the launcher runs from a class directory rather than a jar file;
        // any existing cache is then used as it stands.
        if (jarPath != null && needsExtraction(cacheDir, jarPath)) {
            extract(jarPath, cacheDir);
        }

        // The flag is only recognised as the first argument, and extraction has already happened
        // by this point.
        if (args.length > 0 && "--extract-only".equals(args[0])) {
            System.out.println(cacheDir.toAbsolutePath());
            return;
        }

        // The else branch runs only when no cache directory exists, for example when running
        // outside a jar with nothing extracted earlier.
        if (Files.isDirectory(cacheDir)) {
            launchFromExtractedDir(cacheDir, args);
        } else {
            // Fallback: launch directly from own classloader
            System.err.println("WARNING: Failed to extract CLI dependencies. Attempting direct launch.");
            Class<?> modClass = Class.forName(MOD_MAIN_CLASS);
            // args is cast to Object so invoke passes the array as the single main parameter
            // instead of spreading it as varargs.
            modClass.getMethod("main", String[].class).invoke(null, (Object) args);
        }
    }

    /**
     * With MODERNE_CLI_HOME unset and version 1.2.3 this gives
     * ~/.moderne/cli/dist/classpath/1.2.3; builds without a version all share the "unknown"
     * directory and are told apart only by the marker fingerprint.
     */
    private static Path resolveExtractionDir() {
        String version = readVersionFromManifest();
        String cliHome = System.getenv("MODERNE_CLI_HOME");
        Path base;
        if (cliHome != null) {
            base = Path.of(cliHome);
        } else {
            base = Path.of(System.getProperty("user.home"), ".moderne", "cli");
        }
        return base.resolve("dist").resolve("classpath").resolve(version);
    }

    /**
     * Falls back to "unknown" when the manifest is absent, unreadable, or has no non-empty
     * Implementation-Version.
     */
    private static String readVersionFromManifest() {
        try (InputStream is = ModerneLauncher.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            if (is != null) {
                Manifest mf = new Manifest(is);
                String version = mf.getMainAttributes().getValue("Implementation-Version");
                if (version != null && !version.isEmpty()) {
                    return version;
                }
            }
        } catch (IOException ignored) {
        }
        return "unknown";
    }

    /**
     * Returns null for a directory code source, a file not ending in .jar, or any failure such as
     * a null code source.
     */
    private static Path getOwnJarPath() {
        try {
            URI location = ModerneLauncher.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI();
            Path path = Path.of(location);
            if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) {
                return path;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static boolean needsExtraction(Path cacheDir, Path jarPath) {
        Path marker = cacheDir.resolve(".extraction-complete");
        if (!Files.exists(marker)) {
            return true;
        }
        try {
            // Re-extracts when the fingerprint that extract wrote into the marker differs from the
            // jar's own, so any other jar, older or newer, is extracted again. If the marker (or the
            // jar's attributes) can't be read, the existing extraction is kept.
            return !Files.readString(marker).equals(jarFingerprint(jarPath));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Yields, for example, "/opt/mod.jar|1700000000|52428800", so moving, retouching or resizing
     * the jar changes it; sub-second timestamp changes are ignored.
     */
    private static String jarFingerprint(Path jarPath) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(jarPath, BasicFileAttributes.class);
        long mtimeSec = attrs.lastModifiedTime().to(TimeUnit.SECONDS);
        return jarPath.toAbsolutePath() + "|" + mtimeSec + "|" + attrs.size();
    }

    /**
     * Existing cache contents are deleted first so files from a previous jar cannot linger;
     * postVisitDirectory removes each directory only after its files are gone.
     */
    static void extract(Path jarPath, Path cacheDir) throws IOException {
        if (Files.isDirectory(cacheDir)) {
            Files.walkFileTree(cacheDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        Files.createDirectories(cacheDir);

        try (JarInputStream jis = new JarInputStream(Files.newInputStream(jarPath))) {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                String name = entry.getName();
                // Only jars directly under META-INF/lib/ are kept: META-INF/lib/a.jar is copied,
                // while META-INF/lib/x/b.jar is skipped.
                if (name.startsWith(LIB_PREFIX) && name.endsWith(".jar")) {
                    String jarName = name.substring(LIB_PREFIX.length());
                    if (jarName.contains("/")) {
                        continue;
                    }
                    // The full entry name is kept, so the cache mirrors the jar layout that
                    // launchFromExtractedDir lists from.
                    Path target = cacheDir.resolve(name);
                    Files.createDirectories(target.getParent());
                    // Copying from the JarInputStream reads only the current entry's data, leaving
                    // the stream positioned for getNextJarEntry.
                    Files.copy(jis, target, StandardCopyOption.REPLACE_EXISTING);
                } else if (name.startsWith(CLI_JAR_PREFIX) && name.endsWith(".jar")) {
                    Path target = cacheDir.resolve(name);
                    Files.createDirectories(target.getParent());
                    Files.copy(jis, target, StandardCopyOption.REPLACE_EXISTING);
                } else if (name.startsWith(METADATA_PREFIX) && !entry.isDirectory()) {
                    // For META-INF/modmaven/a.xml, relative is "modmaven/a.xml" and slash is 8, so
                    // "modmaven/" is checked; a top-level file such as MANIFEST.MF has no slash
                    // (-1) and is skipped.
                    String relative = name.substring(METADATA_PREFIX.length());
                    int slash = relative.indexOf('/');
                    if (slash > 0 && METADATA_DIRS.contains(relative.substring(0, slash + 1))) {
                        Path target = cacheDir.resolve(name);
                        Files.createDirectories(target.getParent());
                        Files.copy(jis, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }

        // Written only after every entry is copied, so the marker's presence means the extraction
        // completed.
        Files.writeString(cacheDir.resolve(".extraction-complete"), jarFingerprint(jarPath));
    }

    /**
     * Class path order is lib jars, then CLI jars, then the cache root so resources under
     * META-INF/ resolve; Files.list gives no ordering guarantee within each directory.
     */
    private static void launchFromExtractedDir(Path cacheDir, String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();

        // Collect all JARs from META-INF/lib/
        Path libDir = cacheDir.resolve(LIB_PREFIX);
        if (Files.isDirectory(libDir)) {
            try (Stream<Path> stream = Files.list(libDir)) {
                stream.filter(p -> p.toString().endsWith(".jar"))
                        .forEach(p -> {
                            try {
                                urls.add(p.toUri().toURL());
                            } catch (MalformedURLException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
            }
        }

        // Collect CLI JARs from META-INF/cli/
        Path cliDir = cacheDir.resolve(CLI_JAR_PREFIX);
        if (Files.isDirectory(cliDir)) {
            try (Stream<Path> stream = Files.list(cliDir)) {
                stream.filter(p -> p.toString().endsWith(".jar"))
                        .forEach(p -> {
                            try {
                                urls.add(p.toUri().toURL());
                            } catch (MalformedURLException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
            }
        }

        // Add extracted directory for META-INF/ metadata
        urls.add(cacheDir.toUri().toURL());

        // With the platform loader as parent, neither the launcher's own class path nor its copies
        // of these classes are visible, so the CLI classes load only from the cache.
        URLClassLoader loader = new URLClassLoader(
                urls.toArray(URL[]::new),
                ClassLoader.getPlatformClassLoader()
        );
        // Libraries that look classes up through the context class loader then see the extracted
        // jars rather than the launcher's loader.
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> modClass = loader.loadClass(MOD_MAIN_CLASS);
        modClass.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
