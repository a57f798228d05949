/*
 * Turns a folder of plain jars into one OSGi bundle jar by embedding each jar whole under lib/ and
 * exporting every package that holds a class in any of them. The first argument is the folder and
 * the second is the output path. All jars are scanned for packages before anything is written,
 * because JarOutputStream takes the finished manifest in its constructor and writes it as the
 * first entry.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Build step: wraps the plain batik-css jars and their dependencies into one OSGi bundle named
 * org.apache.batik.css, which org.eclipse.e4.ui.css.core requires. Run by Maven as
 * "java WrapBatikCss.java LIB_DIR OUTPUT_JAR".
 */
public class WrapBatikCss {
    public static void main(String[] args) throws IOException {
        // If the folder is missing or is not a directory, listFiles returns null and the loop
        // below ends the run with a NullPointerException. The order of the array is whatever the
        // file system gives, and it sets the order of Bundle-ClassPath.
        File[] jars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".jar"));
        // A TreeSet removes packages that are split across several jars and sorts the rest, so
        // Export-Package lists each package once, in name order.
        TreeSet<String> packages = new TreeSet<>();
        List<String> classPath = new ArrayList<>();
        // "." comes first so the bundle root is searched before the embedded jars. Each jar then
        // adds a lib/ entry that matches the entry name written at the end.
        classPath.add(".");
        for (File jar : jars) {
            classPath.add("lib/" + jar.getName());
            try (JarFile jarFile = new JarFile(jar)) {
                for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    // Classes in the default package have no slash and are skipped. For example,
                    // "org/w3c/css/sac/Parser.class" yields "org.w3c.css.sac".
                    if (name.endsWith(".class") && name.lastIndexOf('/') > 0) {
                        packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
                    }
                }
            }
        }
        List<String> exports = new ArrayList<>();
        for (String pkg : packages) {
            // There are three cases, tested in this order: org.w3c.css.sac packages get version
            // 1.3.0, other org.w3c packages get no version, and all others get the bundle version
            // 1.19.0.
            if (pkg.startsWith("org.w3c.css.sac")) {
                exports.add(pkg + ";version=\"1.3.0\"");
            } else if (pkg.startsWith("org.w3c.")) {
                exports.add(pkg);
            } else {
                exports.add(pkg + ";version=\"1.19.0\"");
            }
        }
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
        main.putValue("Bundle-Version", "1.19.0");
        main.putValue("Bundle-ClassPath", String.join(",", classPath));
        main.putValue("Export-Package", String.join(",", exports));
        // No Import-Package is declared, so DynamicImport-Package "*" lets the bundle load classes
        // from any exported package at runtime.
        main.putValue("DynamicImport-Package", "*");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]), manifest)) {
            for (File jar : jars) {
                out.putNextEntry(new JarEntry("lib/" + jar.getName()));
                // Each jar is read fully into memory and stored as one nested entry, not unpacked.
                out.write(Files.readAllBytes(jar.toPath()));
                out.closeEntry();
            }
        }
    }
}
