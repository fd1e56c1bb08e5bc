/*
 * Build step run by the pom (maven-antrun): Maven puts no AAR on a class path, so this unpacks each
 * AAR's classes.jar and libs/*.jar into the class output folder. Given a manifest, it also unpacks
 * the AARs' res/ folders and runs Debian's aapt over them with the app's manifest, which writes the
 * resource APK that Robolectric loads and the R classes of the app and of every library.
 * Usage: PrepareAndroid AAR_DIR CLASSES_OUT [MANIFEST FRAMEWORK_RES_APK WORK_DIR R_JAVA_OUT]
 */
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
  public static void main(String[] a) throws Exception {
    Path classesOut = Paths.get(a[1]);
    Path work = a.length > 2 ? Paths.get(a[4]) : null;
    List<String> command = new ArrayList<>();
    Set<String> packages = new TreeSet<>();
    List<Path> aars = new ArrayList<>();
    try (DirectoryStream<Path> found = Files.newDirectoryStream(Paths.get(a[0]), "*.aar")) {
      found.forEach(aars::add);
    }
    Collections.sort(aars);
    for (Path aar : aars) try (ZipFile z = new ZipFile(aar.toFile())) {
      Path res = work == null ? null : work.resolve(aar.getFileName().toString().replace(".aar", ""));
      boolean hasRes = false;
      for (ZipEntry e : Collections.list(z.entries())) {
        String n = e.getName();
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
            for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
              if (!c.isDirectory()) copy(in, classesOut.resolve(c.getName()));
            }
          }
        } else if (res != null && n.startsWith("res/") && !e.isDirectory()) {
          byte[] bytes = z.getInputStream(e).readAllBytes();
          // aapt 1 knows ids only in the long form <item type="id" .../>, and Debian's framework
          // (Android 10) has no android:lStar, which core's ColorStateListItem names beside its own lStar.
          if (n.startsWith("res/values")) bytes = new String(bytes, "UTF-8").replaceAll("<id\\b", "<item type=\"id\"")
              .replace("<attr name=\"android:lStar\"/>", "").getBytes("UTF-8");
          copy(new java.io.ByteArrayInputStream(bytes), res.resolve(n));
          hasRes = true;
        } else if (res != null && n.equals("AndroidManifest.xml")) {
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
          if (m.find() && z.getEntry("R.txt") != null && z.getEntry("R.txt").getSize() != 0) packages.add(m.group(1));
        }
      }
      if (hasRes) Collections.addAll(command, "-S", res.resolve("res").toString());
    }
    if (work == null) return;
    Path rOut = Paths.get(a[5]);
    Files.createDirectories(rOut);
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", a[2], "-I", a[3], "-F", work.resolve("resources.ap_").toString(), "-J", rOut.toString(),
        "--extra-packages", String.join(":", packages)));
    Path appRes = Paths.get(a[2]).resolveSibling("res");
    if (Files.isDirectory(appRes)) Collections.addAll(aapt, "-S", appRes.toString());
    // Robolectric's binary resources read the app's assets from the resource APK
    Path appAssets = Paths.get(a[2]).resolveSibling("assets");
    if (Files.isDirectory(appAssets)) Collections.addAll(aapt, "-A", appAssets.toString());
    aapt.addAll(command);
    Process p = new ProcessBuilder(aapt).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
  }

  static void copy(java.io.InputStream in, Path target) throws java.io.IOException {
    Files.createDirectories(target.getParent());
    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
  }
}
