/*
 * Packs a project into one zip archive, the mtp file. main reads flag/value pairs, then writes
 * Java sources under src/, assets under assets/, library jars under libs/, the manifest as
 * manifest.json and an optional icon, in that order. The directory helpers walk folders
 * recursively and pass each kept file to addFile, which stores it whole as one entry.
 */
package bin.mt.pack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Main {

  /**
   * Printed to stderr before exiting with status 1 when a flag is unknown or a required one is
   * absent.
   */
  private static final String ARGUMENTS = "Arguments: --src SrcDir --assets AssetsDir --libs LibsDir --manifest ManifestPath --out OutPath";

  public static void main(String[] args) throws IOException {

    String srcDir = null;
    String assetsDir = null;
    String libsDir = null;
    String manifestPath = null;
    String outPath = null;
    String iconPath = null;

    // Stopping one short of the end keeps args[++i] in range; a lone trailing flag, as in "--out
    // a.mtp --icon", is ignored.
    for (int i = 0; i < args.length - 1; ++i) {
      switch (args[i]) {
        case "--src":
          srcDir = args[++i];
          break;
        case "--assets":
          assetsDir = args[++i];
          break;
        case "--libs":
          libsDir = args[++i];
          break;
        case "--manifest":
          manifestPath = args[++i];
          break;
        case "--icon":
          iconPath = args[++i];
          break;
        case "--out":
          outPath = args[++i];
          break;
        // Any token that is not a known flag, including a stray value, ends the run.
        default:
          System.err.println(ARGUMENTS);
          System.exit(1);
          return;
      }
    }
    if (manifestPath == null || outPath == null) {
      System.err.println(ARGUMENTS);
      System.exit(1);
      return;
    }
    // A bare name such as out.mtp has no parent, so nothing is created and the file lands in the
    // working directory.
    File outParent = new File(outPath).getParentFile();
    if (outParent != null) {
      outParent.mkdirs();
    }

    // try-with-resources closes the zip even if a later read throws.
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outPath))) {
      addDirectory(zos, srcDir, "src/", true);
      addDirectory(zos, assetsDir, "assets/", false);
      // Only the top level of the folder is listed, so jars in subfolders are not packed.
      if (libsDir != null && new File(libsDir).isDirectory()) {
        File[] files = new File(libsDir).listFiles(pathname -> {
          if (!pathname.isFile()) {
            return false;
          }
          String name = pathname.getName().toLowerCase();
          return name.endsWith(".jar") && !name.endsWith("-sources.jar");
        });
        if (files != null) {
          for (File file : files) {
            addFile(zos, file, "libs/");
          }
        }
      }
      zos.putNextEntry(new ZipEntry("manifest.json"));
      zos.write(Files.readAllBytes(Paths.get(manifestPath)));
      zos.closeEntry();

      if (iconPath != null) {
        Path icon = Paths.get(iconPath);
        if (Files.isRegularFile(icon)) {
          // Only a .jpg ending gives icon.jpg; any other name, such as logo.webp, is stored as
          // icon.png with its bytes unchanged.
          String filename = icon.getFileName().toString().toLowerCase();
          if (filename.endsWith(".jpg")) {
            filename = "icon.jpg";
          } else {
            filename = "icon.png";
          }
          zos.putNextEntry(new ZipEntry(filename));
          zos.write(Files.readAllBytes(icon));
          zos.closeEntry();
        }
      }
    }

    System.out.println("Output mtp file: " + new File(outPath).getAbsolutePath());
  }

  private static void addDirectory(ZipOutputStream zos, String path, String parentPathInZip, boolean onlyJava)
      throws IOException {
    // A null or non-directory path is skipped without error, so the source and asset folders are
    // optional.
    if (path != null && new File(path).isDirectory()) {
      addDirectory(zos, new File(path), parentPathInZip, onlyJava);
    }
  }
  
  /**
   * Directories get no entries of their own, so empty folders vanish. For example, com/A.java under
   * the source folder is stored as src/com/A.java.
   */
  private static void addDirectory(ZipOutputStream zos, File dir, String parentPathInZip, boolean onlyJava)
      throws IOException {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          addDirectory(zos, file, parentPathInZip + file.getName() + "/", onlyJava);
        } else {
          String name = file.getName();
          if (name.equals(".DS_Store")) {  // Mac
            continue;
          } else if (onlyJava && !name.toLowerCase().endsWith(".java")) {
            continue;
          }
          addFile(zos, file, parentPathInZip);
        }
      }
    }
  }
  
  private static void addFile(ZipOutputStream zos, File file, String parentPathInZip)
      throws IOException {
    // A repeated entry name makes putNextEntry throw a ZipException.
    zos.putNextEntry(new ZipEntry(parentPathInZip + file.getName()));
    zos.write(Files.readAllBytes(file.toPath()));
    zos.closeEntry();
  }
}
