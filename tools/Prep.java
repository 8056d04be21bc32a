/*
 * Prepares Android library archives for a Maven build without the Android plugin. Each .aar in
 * target/aar/all is opened in sorted name order: its jars are unpacked into classes or
 * test-classes, its res files are copied with XML rewritten, and its manifest package and
 * non-empty R.txt are noted. One aapt run then links the app's and all libraries' resources into
 * resources.ap_ and a combined R.txt. Only after aapt succeeds is an R class written for each
 * noted library, with values taken from that combined table.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step for the AARs that Maven copied to target/aar: unpacks their classes, packs the app's
 * and their resources with aapt into target/resources.ap_, and writes an R class per library.
 * Arguments: the project folder and the framework-res.apk to link against.
 */
public class Prep {
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        // Only AARs that also appear in aar/main go on the main classpath. All others are unpacked
        // for tests only.
        List<String> main = names(target.resolve("aar/main"));
        List<Path> resDirs = new ArrayList<>();
        // Keyed by package and sorted. If two AARs declare the same package, the later file name
        // overwrites the earlier one.
        Map<String, Path> symbols = new TreeMap<>();
        for (String name : names(target.resolve("aar/all"))) {
            Path aar = target.resolve("aar/all").resolve(name);
            Path classes = target.resolve(main.contains(name) ? "classes" : "test-classes");
            Path res = target.resolve("aar-res").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = null;
                for (ZipEntry entry : zip.stream().toList()) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    // && binds tighter than ||, so this matches classes.jar or any .jar under
                    // libs/.
                    if (path.equals("classes.jar") || path.startsWith("libs/") && path.endsWith(".jar")) {
                        try (InputStream in = zip.getInputStream(entry)) { unjar(in, classes); }
                    } else if (path.startsWith("res/")) {
                        // substring(4) drops the "res/" prefix, so the files land directly under
                        // aar-res/<name>.
                        Path out = res.resolve(path.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        if (path.endsWith(".xml")) data = fixXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                    } else if (path.equals("AndroidManifest.xml")) {
                        // Reads the package attribute from the manifest's raw text with a regex,
                        // taking the first match.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (path.equals("R.txt") && entry.getSize() != 0) {
                        Path out = target.resolve("aar-symbols").resolve(name + ".txt");
                        Files.createDirectories(out.getParent());
                        Files.write(out, zip.getInputStream(entry).readAllBytes());
                    }
                }
                Path txt = target.resolve("aar-symbols").resolve(name + ".txt");
                // A library gets an R class only if both its package and its symbol file were
                // found.
                if (pkg != null && Files.exists(txt)) symbols.put(pkg, txt);
            }
            // Only libraries that contained resources are passed to aapt as -S folders.
            if (Files.isDirectory(res)) resDirs.add(res);
        }

        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
            "-F", target.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path dir : resDirs) { aapt.add("-S"); aapt.add(dir.toString()); }
        Path finalSymbols = target.resolve("r-symbols");
        Files.createDirectories(finalSymbols);
        // The R.java that -J writes is dropped: the app keeps its own.
        aapt.addAll(List.of("-J", finalSymbols.toString(), "--output-text-symbols", finalSymbols.toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // A failed link stops the build before any R class is written.
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(finalSymbols.resolve("R.txt"))) {
            // Lines look like "int string app_name 0x7f0a0001". The limit of 4 keeps the spaces
            // inside styleable array values in the last part. The key becomes "string app_name".
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) ids.put(parts[1] + " " + parts[2], parts[3]);
        }
        for (Map.Entry<String, Path> library : symbols.entrySet()) writeR(library.getKey(), library.getValue(), ids, target.resolve("generated-sources/r"));
    }

    private static List<String> names(Path dir) throws IOException {
        // A missing folder yields no AARs instead of an error.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).sorted().toList();
        }
    }

    private static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory()) continue;
            // Each entry keeps its path inside the jar, resolved under the target folder.
            Path out = dir.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, jar.readAllBytes());
        }
    }

    /** aapt v1 rejects the short id tag and attributes newer than its framework. */
    private static String fixXml(String xml) {
        // For example, <id name="x"/> becomes <item type="id" name="x"/>. lStar attributes and
        // declarations are removed.
        return xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
            .replaceAll("\\s+android:lStar=\"[^\"]*\"", "").replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
    }

    private static void writeR(String pkg, Path txt, Map<String, String> ids, Path root) throws IOException {
        // TreeMap keeps the nested type classes in alphabetical order.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(txt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            // Uses the value aapt assigned in the combined link, not the one in the library's own
            // file. Symbols absent from that link are dropped.
            String value = ids.get(parts[1] + " " + parts[2]);
            if (value == null) continue;
            // A value such as "{ 0x7f01, 0x7f02 }" has its braces stripped and re-added, giving a
            // Java array initializer.
            if (parts[0].equals("int[]")) value = "{ " + value.replaceAll("[{}]", "").trim() + " }";
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                .append("    public static ").append(parts[0]).append(' ').append(parts[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
        // The package's dots become folders, e.g. a.b gives a/b/R.java under the generated-sources
        // root.
        Path out = root.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }
}
