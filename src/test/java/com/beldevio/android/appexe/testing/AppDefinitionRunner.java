/*
 * A Robolectric runner that swaps in a resources APK whose assets come from an app definition
 * folder. The folder is chosen in the constructor. getBuildSystemApiProperties rebuilds the APK
 * copy each time it runs: every entry of the build's APK is kept except assets the folder
 * replaces, then the folder's files are appended under assets/. The copy's path is written back
 * into android_resource_apk so that Robolectric loads it.
 */
package com.beldevio.android.appexe.testing;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class with an app definition folder as the app's assets: the build's resources APK is copied with
 * the folder's files added to its assets (over the shipped ones of the same name), and Robolectric reads that copy. The folder comes from the class's
 * {@link Definition}, else the system property {@code appexe.definition}; with neither, the shipped assets stay.
 */
public class AppDefinitionRunner extends RobolectricTestRunner {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Definition {
        /** The definition folder, relative to the project root. */
        String value();
    }

    /**
     * The empty string means no folder was given, and the build's APK is used unchanged.
     */
    private final String folder;

    public AppDefinitionRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        Definition definition = testClass.getAnnotation(Definition.class);
        folder = definition != null ? definition.value() : System.getProperty("appexe.definition", "");
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        // The properties are copied into a new object, so the base set is left unchanged when the
        // APK path is replaced.
        properties.putAll(super.getBuildSystemApiProperties());
        if (folder.isEmpty()) return properties;
        Path dir = Paths.get(folder);
        // Named after the folder's absolute, normalized path with each non-word character turned
        // into '_', so /p/defs/web becomes _p_defs_web.ap_. Each folder thus has its own copy, and
        // a rerun overwrites it.
        Path apk = Paths.get("target", "definitions", dir.toAbsolutePath().normalize().toString().replaceAll("\\W", "_") + ".ap_");
        try {
            Files.createDirectories(apk.getParent());
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(properties.getProperty("android_resource_apk")));
                 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk.toFile()));
                 Stream<Path> files = Files.walk(dir)) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    // substring(7) strips the seven characters of "assets/", so assets/app.plist
                    // is skipped when the folder has app.plist. Non-asset entries are always
                    // copied.
                    if (entry.getName().startsWith("assets/") && Files.exists(dir.resolve(entry.getName().substring(7)))) continue;
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    // Copies only the current entry's bytes, up to the next entry.
                    in.transferTo(out);
                    out.closeEntry();
                }
                // Sorted for a stable entry order; the folder is walked recursively, and every
                // regular file, server.sql included, becomes an asset.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    // Backslashes become '/' so that zip entry names are the same on every
                    // platform.
                    out.putNextEntry(new ZipEntry("assets/" + dir.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            // The override cannot declare IOException, so I/O failures are rethrown unchecked and
            // abort the run.
            throw new UncheckedIOException(e);
        }
        // Points Robolectric at the copy in place of the build's APK.
        properties.setProperty("android_resource_apk", apk.toString());
        return properties;
    }
}
