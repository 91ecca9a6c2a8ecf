/*
 * Unpacks every .aar in aarDir in name order and sends each entry one of three ways: jar entries
 * go into one shared classes folder, res/ files go into a folder per AAR under workDir with their
 * XML rewritten for aapt v1, and the manifest text is read for its package attribute. Each AAR
 * that yields both a res folder and a package adds one -S dir and one extra package to a single
 * aapt command. That command runs last with the app's own res and manifest, and a nonzero exit
 * fails the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by exec-maven-plugin before compiling: puts each AAR's classes on the class
 * path (target/classes), copies its res/ in a form that Debian's aapt accepts, and runs aapt to
 * make R.java for the app and every library package, and the resource apk Robolectric loads.
 * Arguments: aarDir classesDir workDir appResDir manifest frameworkRes rJavaDir resourceApk
 */
public class PrepareAars {
    public static void main(String[] args) throws Exception {
        Path aarDir = Paths.get(args[0]), classes = Paths.get(args[1]), work = Paths.get(args[2]);
        // The app's res comes first among the -S dirs. -m puts R.java in package folders under -J,
        // and --auto-add-overlay lets library dirs add resources the app doesn't define.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", args[4], "-S", args[3]));
        List<String> packages = new ArrayList<>();
        List<Path> aars = new ArrayList<>();
        try (Stream<Path> files = Files.list(aarDir)) {
            // Sorting fixes the order of the -S dirs and of the writes: when two jars hold the
            // same class file, the later AAR's copy wins, since Files.write truncates an existing
            // file.
            files.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
        }
        for (Path aar : aars) {
            // For example libs/foo-1.2.aar unpacks its resources to workDir/foo-1.2/res.
            Path res = work.resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
            String manifest = unpack(aar, classes, res);
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // The res folder only exists if the AAR had res/ files, so a classes-only AAR, or one
            // with no package attribute, adds neither a -S dir nor an extra package.
            if (Files.isDirectory(res) && m.find()) {
                command.add("-S");
                command.add(res.toString());
                packages.add(m.group(1));
            }
        }
        Files.createDirectories(Paths.get(args[6]));
        // The package names are joined by ':', so two AARs give "pkg.one:pkg.two" and an R class
        // is written for each besides the manifest's own; -I gives the framework resources to link
        // against.
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-I", args[5],
                "-J", args[6], "-F", args[7]));
        // inheritIO sends aapt's output and errors to the build log; waitFor blocks until aapt
        // exits.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);
    }

    /** Unpacks one AAR and returns the text of its manifest. */
    static String unpack(Path aar, Path classes, Path res) throws IOException {
        // Starts empty, so an AAR without AndroidManifest.xml gives no package match and is
        // skipped by the caller.
        String manifest = "";
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            // Entries are read in stored order, and each read below stops at the end of the
            // current entry.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzipJar(zip, classes);
                } else if (name.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (name.startsWith("res/") && !e.isDirectory()) {
                    // substring(4) drops the "res/" prefix, so res/values/values.xml lands at
                    // values/values.xml under the AAR's res folder.
                    Path out = res.resolve(name.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.readAllBytes();
                    // Only XML is rewritten; images and other binary files are copied byte for
                    // byte.
                    if (name.endsWith(".xml")) data = fix(name, new String(data, StandardCharsets.UTF_8));
                    Files.write(out, data);
                }
            }
        }
        return manifest;
    }

    /** The three things aapt (v1) rejects in newer library resources. */
    static byte[] fix(String name, String xml) {
        // In values files a bare <id name="x"/> becomes <item type="id" name="x"/>, and a
        // redeclared android: attr loses its format on either side of the name, e.g. <attr
        // format="dimension" name="android:minWidth"/> becomes <attr name="android:minWidth"/>.
        if (name.startsWith("res/values")) {
            xml = xml.replaceAll("<id name=", "<item type=\"id\" name=")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                    .replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1");
        } else {
            // Other XML, such as layouts: each "@id/x" reference becomes "@+id/x", which declares
            // the id where it is used; this is a literal replace, not a regex.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        // The wrapper reads the AAR's current entry and is left open, because closing a
        // ZipInputStream closes the stream under it and would end the outer loop.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Directory entries and META-INF files such as jar manifests and signatures are kept
            // out of the classes folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, jar.readAllBytes());
        }
    }
}
