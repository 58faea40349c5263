/*
 * Runs one of two build steps chosen by the first argument: unpack turns AAR files into resource
 * folders plus extracted classes, and aapt compiles resources and writes R classes. The unpack
 * step must run before aapt, which reads the res/, assets/, R.txt and AndroidManifest.xml that
 * unpack leaves under each library folder. Both steps skip work on reruns. unpack keeps a per-AAR
 * stamp under .stamps holding a content hash and the extracted class paths. aapt keeps a hash of
 * its command line and of its input files' sizes and times in aapt.done. All work is plain JDK
 * file and zip handling plus one external aapt process.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run by exec-maven-plugin as a single-file source program
 * ({@code java build/AndroidBuild.java ...}, JDK 11+, nothing to install).
 *
 * <p>1. unpack: every {@code *.aar} that maven-dependency-plugin:copy-dependencies put in a folder is unpacked
 * to {@code <out>/<groupId>.<artifactId>/} (res/, assets/, R.txt, AndroidManifest.xml, ...), and the classes of
 * its classes.jar and libs/*.jar are extracted into a class folder (target/classes or target/test-classes).
 *
 * <p>2. aapt: Debian's aapt (v1) compiles the app's res/ plus every AAR's res/ into the resources APK that
 * Robolectric loads and writes the app's R.java and R.txt; then an R.java is written for each library package
 * that holds only that library's symbols (from its R.txt) with the app's final ids.
 *
 * <pre>
 * java AndroidBuild.java unpack AAR_FILES_DIR OUT_DIR CLASSES_DIR [AAR_FILES_DIR OUT_DIR CLASSES_DIR ...]
 * java AndroidBuild.java aapt key=value ...   (see aapt() for the keys)
 * </pre>
 */
public class AndroidBuild {

  public static void main(String[] args) throws Exception {
    // An empty argument list fails before any work; arguments after the step name are passed on to
    // that step.
    if (args.length == 0) {
      throw new IllegalArgumentException("usage: unpack ... | aapt key=value ...");
    }
    String[] rest = Arrays.copyOfRange(args, 1, args.length);
    if ("unpack".equals(args[0])) {
      // Arguments are taken three at a time as AAR folder, unpack folder and class folder. A
      // trailing group of fewer than three is ignored, so seven arguments run two groups.
      for (int i = 0; i + 2 < rest.length; i += 3) {
        unpack(Paths.get(rest[i]), Paths.get(rest[i + 1]), Paths.get(rest[i + 2]));
      }
    } else if ("aapt".equals(args[0])) {
      Map<String, String> opts = new HashMap<>();
      for (String a : rest) {
        // Each argument is split at its first '=', so a value may itself contain '=', and a later
        // duplicate key replaces the earlier one. An argument with no '=' gives indexOf -1 and
        // makes substring throw.
        int eq = a.indexOf('=');
        opts.put(a.substring(0, eq), a.substring(eq + 1));
      }
      aapt(opts);
    } else {
      throw new IllegalArgumentException("unknown step " + args[0]);
    }
  }

  static void log(String s) {
    System.out.println("[android] " + s);
  }

  // ---------------------------------------------------------------- unpack

  static void unpack(Path filesDir, Path outDir, Path classesDir) throws Exception {
    // A missing AAR folder is not an error, and nothing is created for it.
    if (!Files.isDirectory(filesDir)) {
      return;
    }
    Files.createDirectories(outDir.resolve(".stamps"));
    Files.createDirectories(classesDir);
    List<Path> aars;
    try (Stream<Path> s = Files.list(filesDir)) {
      // Sorting fixes the processing order across runs, and with it which AAR's class is written
      // last when two extract the same path.
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    int done = 0;
    for (Path aar : aars) {
      // The folder and stamp name is the file name without its .aar suffix, so foo-1.2.aar becomes
      // foo-1.2.
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      String sha = sha1(aar);
      Path stamp = outDir.resolve(".stamps").resolve(name);
      if (Files.exists(stamp)) {
        List<String> lines = Files.readAllLines(stamp);
        // The stamp's first line is the AAR's SHA-1 and the rest are class paths relative to
        // classesDir. The AAR is skipped only when the hash matches and every listed class still
        // exists, so a cleaned class folder forces re-extraction.
        if (!lines.isEmpty() && lines.get(0).equals(sha) && allExist(classesDir, lines)) {
          continue;
        }
        // Otherwise the classes this AAR extracted last time are deleted, so none outlive a
        // changed AAR. min(1, size) keeps subList valid for an empty stamp file.
        for (String cls : lines.subList(Math.min(1, lines.size()), lines.size())) {
          Files.deleteIfExists(classesDir.resolve(cls));
        }
      }
      Path dest = outDir.resolve(name);
      // The unpack folder is rebuilt from scratch, so files dropped from a new AAR version do not
      // linger.
      deleteTree(dest);
      Files.createDirectories(dest);
      List<String> extracted = new ArrayList<>();
      try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
          if (e.isDirectory()) {
            continue;
          }
          String en = e.getName();
          // readAllBytes reads only the current entry, but holds all of it in memory; nested jars
          // need this because they are opened again from these bytes.
          byte[] data = zin.readAllBytes();
          // classes.jar and any jar under libs/ are not copied as files. Their contents go into
          // the class folder, and the written paths are collected for the stamp.
          if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
            extractClasses(data, classesDir, extracted);
          } else {
            Path out = dest.resolve(en).normalize();
            // Entries whose normalized path falls outside dest, such as names containing ../, are
            // not written.
            if (!out.startsWith(dest)) {
              continue;
            }
            Files.createDirectories(out.getParent());
            Files.write(out, data);
          }
        }
      }
      List<String> stampLines = new ArrayList<>();
      stampLines.add(sha);
      stampLines.addAll(extracted);
      // The stamp is written only after the whole AAR was processed, and records the hash followed
      // by every extracted class path.
      Files.write(stamp, stampLines);
      done++;
    }
    log("unpacked " + done + " of " + aars.size() + " AARs from " + filesDir.getFileName());
  }

  static boolean allExist(Path classesDir, List<String> lines) {
    // Index 0 is the hash line, so checking starts at 1; a stamp with no class lines always counts
    // as complete.
    for (int i = 1; i < lines.size(); i++) {
      if (!Files.exists(classesDir.resolve(lines.get(i)))) {
        return false;
      }
    }
    return true;
  }

  static void extractClasses(byte[] jar, Path classesDir, List<String> extracted) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(jar))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        String en = e.getName();
        // Everything under META-INF is skipped, so no jar's manifest or signature files land in
        // the class folder.
        if (e.isDirectory() || en.startsWith("META-INF/")) {
          continue;
        }
        Path out = classesDir.resolve(en).normalize();
        // The same containment rule as for AAR entries applies: a path leaving classesDir is
        // neither written nor recorded.
        if (!out.startsWith(classesDir)) {
          continue;
        }
        Files.createDirectories(out.getParent());
        Files.write(out, zin.readAllBytes());
        // Paths are recorded as the jar names them, relative to classesDir, which is what allExist
        // and the stale-class cleanup resolve against.
        extracted.add(en);
      }
    }
  }

  // ---------------------------------------------------------------- aapt

  /**
   * Keys: aapt (executable), package (app package), manifest, res, assets, framework (framework-res.apk),
   * aars (folder of unpacked AARs), priority (comma list of AAR folder names whose resources win, in order),
   * gen (java output), symbols (R.txt folder), apk (resources APK to write).
   */
  static void aapt(Map<String, String> o) throws Exception {
    // Every key except priority must be present; a missing one hands null to Paths.get, which
    // throws.
    Path aars = Paths.get(o.get("aars"));
    Path gen = Paths.get(o.get("gen"));
    Path symbols = Paths.get(o.get("symbols"));
    Path apk = Paths.get(o.get("apk"));
    Path res = Paths.get(o.get("res"));
    Path assets = Paths.get(o.get("assets"));
    Path manifest = Paths.get(o.get("manifest"));

    List<String> priority = new ArrayList<>();
    // Blank and whitespace-only entries are dropped, so an absent key or a list like "a,,b" both
    // work.
    for (String p : o.getOrDefault("priority", "").split(",")) {
      if (!p.trim().isEmpty()) {
        priority.add(p.trim());
      }
    }
    List<Path> libs = new ArrayList<>();
    if (Files.isDirectory(aars)) {
      try (Stream<Path> s = Files.list(aars)) {
        // Only subfolders count as libraries, and dot-folders such as .stamps are left out.
        s.filter(Files::isDirectory).filter(p -> !p.getFileName().toString().startsWith("."))
            .sorted().forEach(libs::add);
      }
    }
    // Libraries named in priority come first, in the given order, then the rest alphabetically.
    // For folders a, b and c with priority "c,x" the order is c, a, b; x is ignored because no
    // such folder exists.
    List<Path> ordered = new ArrayList<>();
    for (String p : priority) {
      Path lib = aars.resolve(p);
      if (libs.contains(lib)) {
        ordered.add(lib);
      }
    }
    for (Path lib : libs) {
      if (!ordered.contains(lib)) {
        ordered.add(lib);
      }
    }

    // -f overwrites an existing APK, and -m creates the package folders under the -J folder.
    List<String> cmd = new ArrayList<>(Arrays.asList(o.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", manifest.toString(), "-I", o.get("framework")));
    // aapt takes the first -S folder that defines a resource. The app's res therefore comes before
    // any library's, and libraries follow the priority order. Empty or missing folders are not
    // passed at all.
    if (nonEmpty(res)) {
      cmd.add("-S");
      cmd.add(res.toString());
    }
    for (Path lib : ordered) {
      if (nonEmpty(lib.resolve("res"))) {
        cmd.add("-S");
        cmd.add(lib.resolve("res").toString());
      }
    }
    // Assets are listed in the same order as resources: app first, then libraries in priority
    // order.
    if (nonEmpty(assets)) {
      cmd.add("-A");
      cmd.add(assets.toString());
    }
    for (Path lib : ordered) {
      if (nonEmpty(lib.resolve("assets"))) {
        cmd.add("-A");
        cmd.add(lib.resolve("assets").toString());
      }
    }
    cmd.addAll(Arrays.asList("-J", gen.toString(), "--output-text-symbols", symbols.toString(), "-F",
        apk.toString()));

    // up-to-date check: the command line plus every input file's size and time
    StringBuilder finger = new StringBuilder(String.join(" ", cmd)).append('\n');
    // Files are described by path, size and modified time rather than content, so touching a file
    // without changing it still forces a rerun.
    for (Path p : Arrays.asList(manifest, res, assets)) {
      fingerprint(p, finger);
    }
    for (Path lib : ordered) {
      fingerprint(lib.resolve("R.txt"), finger);
    }
    // The listing is hashed so that aapt.done holds a short hex string instead of the whole text.
    String fp = sha1(finger.toString().getBytes(StandardCharsets.UTF_8));
    Path done = symbols.resolve("aapt.done");
    // The run is skipped only if the previous run finished (aapt.done exists), the APK is still
    // present and the fingerprint is unchanged.
    if (Files.exists(done) && Files.exists(apk) && new String(Files.readAllBytes(done), StandardCharsets.UTF_8)
        .equals(fp)) {
      log("aapt up to date");
      return;
    }
    // aapt.done is removed before running, so a failed or interrupted run is never taken as up to
    // date.
    Files.deleteIfExists(done);
    // gen is emptied so that R classes of libraries no longer in the list do not survive.
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(symbols);
    Files.createDirectories(apk.getParent());
    log(String.join(" ", cmd));
    // inheritIO sends aapt's output and errors straight to the build log, and waitFor blocks until
    // aapt exits.
    Process proc = new ProcessBuilder(cmd).inheritIO().start();
    int rc = proc.waitFor();
    if (rc != 0) {
      throw new IllegalStateException("aapt failed with exit code " + rc);
    }
    // the app's Manifest class is written by hand in the sources
    Files.deleteIfExists(gen.resolve(o.get("package").replace('.', '/')).resolve("Manifest.java"));

    // The app's R.txt holds the final id of every resource in the merged compile, and the library
    // R classes take their values from it.
    Map<String, String> appIds = readSymbols(symbols.resolve("R.txt"));
    int packages = 0;
    Set<String> seen = new HashSet<>();
    for (Path lib : ordered) {
      Path rtxt = lib.resolve("R.txt");
      Path libManifest = lib.resolve("AndroidManifest.xml");
      // Libraries without a manifest, or with a missing or empty R.txt, get no R class.
      if (!Files.exists(rtxt) || !Files.exists(libManifest) || Files.size(rtxt) == 0) {
        continue;
      }
      String pkg = manifestPackage(libManifest);
      // A package equal to the app's is skipped because aapt already wrote its R. When a package
      // appears twice, the first library in priority order writes its R.
      if (pkg == null || pkg.equals(o.get("package")) || !seen.add(pkg)) {
        continue;
      }
      writeLibraryR(pkg, rtxt, appIds, gen, lib.getFileName().toString());
      packages++;
    }
    // aapt.done is written last, so the next run is skipped only when every library R was written
    // too.
    Files.write(done, fp.getBytes(StandardCharsets.UTF_8));
    log("R written for the app and " + packages + " library packages");
  }

  static boolean nonEmpty(Path dir) throws IOException {
    // Returns true only for a directory with at least one entry; a plain file or a missing path
    // gives false.
    if (!Files.isDirectory(dir)) {
      return false;
    }
    try (Stream<Path> s = Files.list(dir)) {
      return s.findAny().isPresent();
    }
  }

  static void fingerprint(Path p, StringBuilder out) throws IOException {
    // A missing path adds nothing, and either a file or a folder may be given.
    if (!Files.exists(p)) {
      return;
    }
    try (Stream<Path> s = Files.walk(p)) {
      // Files are sorted so the text, and therefore its hash, does not depend on walk order.
      for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
        out.append(f).append(' ').append(Files.size(f)).append(' ')
            .append(Files.getLastModifiedTime(f).toMillis()).append('\n');
      }
    }
  }

  /** type/name (styleable arrays as "styleable[]/name") to the line's value. */
  static Map<String, String> readSymbols(Path rtxt) throws IOException {
    Map<String, String> m = new HashMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      // Each R.txt line is split into at most four parts: kind, type, name and the rest of the
      // line. "int string title 0x7f0a0001" becomes key string/title with value 0x7f0a0001. "int[]
      // styleable Chip { 0x1, 0x2 }" becomes styleable[]/Chip with value "{ 0x1, 0x2 }". Lines
      // with fewer parts are ignored.
      String[] parts = line.trim().split(" ", 4);
      if (parts.length < 4) {
        continue;
      }
      // The [] suffix keeps an int[] entry apart from an int entry with the same type and name.
      String key = ("int[]".equals(parts[0]) ? parts[1] + "[]" : parts[1]) + "/" + parts[2];
      m.put(key, parts[3]);
    }
    return m;
  }

  static String manifestPackage(Path manifest) throws IOException {
    // Takes the first package="..." found in the raw manifest text with a regex instead of parsing
    // the XML. It returns null when there is none, which makes the caller skip the library.
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"")
        .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
    return m.find() ? m.group(1) : null;
  }

  static void writeLibraryR(String pkg, Path rtxt, Map<String, String> appIds, Path gen, String lib)
      throws IOException {
    // The TreeMap orders the nested classes by type name, while fields keep the order of the
    // library's R.txt.
    Map<String, List<String>> byType = new TreeMap<>();
    int dropped = 0;
    for (String line : Files.readAllLines(rtxt)) {
      String[] parts = line.trim().split(" ", 4);
      if (parts.length < 4) {
        continue;
      }
      boolean array = "int[]".equals(parts[0]);
      String key = (array ? parts[1] + "[]" : parts[1]) + "/" + parts[2];
      // The library's own value is ignored and the app's id for the same key is used, so library
      // code sees the ids in the merged APK. A symbol missing from the app's table is counted and
      // left out.
      String value = appIds.get(key);
      if (value == null) {
        dropped++;
        continue;
      }
      byType.computeIfAbsent(parts[1], k -> new ArrayList<>())
          .add("    public static final " + (array ? "int[] " : "int ") + parts[2] + " = " + value + ";");
    }
    if (dropped > 0) {
      log("warning: " + dropped + " symbols of " + lib + " are not in the app's table; left out of " + pkg + ".R");
    }
    StringBuilder sb = new StringBuilder();
    sb.append("/* Written by build/AndroidBuild.java from ").append(lib).append("/R.txt. */\n");
    sb.append("package ").append(pkg).append(";\n\npublic final class R {\n");
    for (Map.Entry<String, List<String>> e : byType.entrySet()) {
      sb.append("  public static final class ").append(e.getKey()).append(" {\n");
      for (String f : e.getValue()) {
        sb.append(f).append('\n');
      }
      sb.append("  }\n");
    }
    sb.append("}\n");
    // The file goes under gen at the package's path, so package a.b lands at gen/a/b/R.java.
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.write(out, sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  // ---------------------------------------------------------------- helpers

  static String sha1(Path p) throws Exception {
    // Reads the whole file into memory before hashing.
    return sha1(Files.readAllBytes(p));
  }

  static String sha1(byte[] data) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    StringBuilder sb = new StringBuilder();
    // Each byte becomes two lower-case hex digits, giving 40 characters for SHA-1; %02x prints a
    // negative byte as its unsigned value.
    for (byte b : md.digest(data)) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) {
      return;
    }
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order puts children before their parents, so each directory is empty by the time
      // it is deleted.
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
        Files.delete(f);
      }
    }
  }
}
