/*
 * Tests run Main.main with command-line flags, then check the sorted entry names and contents of
 * the zip archive it writes, plus what it prints. Helpers create fixture files under a fresh
 * temporary directory for each test and list an archive's entries. One test starts Main in a
 * separate JVM so that its exit status and standard error can be checked.
 */
package bin.mt.pack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

  @TempDir
  Path dir;

  private Path write(String name) throws Exception {
    Path file = dir.resolve(name);
    Files.createDirectories(file.getParent());
    // Each fixture holds its own relative name as bytes, so files have distinct contents that can
    // be compared after packing.
    return Files.write(file, name.getBytes());
  }

  private static List<String> entries(Path zip) throws Exception {
    List<String> names = new ArrayList<>();
    try (ZipFile zipFile = new ZipFile(zip.toFile())) {
      zipFile.stream().forEach(entry -> names.add(entry.getName()));
    }
    // Sorting makes the assertions independent of the order in which entries were written.
    Collections.sort(names);
    return names;
  }

  @Test
  void packsAllFolders() throws Exception {
    write("src/com/A.java");
    write("src/com/B.JAVA");
    write("src/com/notes.txt");
    write("src/com/.DS_Store");
    write("assets/img/a.png");
    write("libs/x.jar");
    write("libs/x-sources.JAR");
    write("libs/sub/y.jar");
    Path manifest = write("manifest.json");
    write("Icon.JPG");
    Path out = dir.resolve("new/out.mtp");

    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is swapped to capture what Main prints, and the finally block restores it
    // even if packing throws.
    System.setOut(new PrintStream(printed, true));
    try {
      Main.main(new String[] {"--src", dir + "/src", "--assets", dir + "/assets", "--libs", dir + "/libs",
          "--manifest", manifest.toString(), "--icon", dir + "/Icon.JPG", "--out", out.toString()});
    } finally {
      System.setOut(stdout);
    }

    // From the inputs, only .java files survive from src in either case, and only top-level libs
    // jars not ending in -sources survive. Icon.JPG is stored as icon.jpg.
    assertEquals(List.of("assets/img/a.png", "icon.jpg", "libs/x.jar", "manifest.json", "src/com/A.java",
        "src/com/B.JAVA"), entries(out));
    try (ZipFile zipFile = new ZipFile(out.toFile())) {
      assertArrayEquals(Files.readAllBytes(manifest),
          zipFile.getInputStream(zipFile.getEntry("manifest.json")).readAllBytes());
    }
    assertEquals("Output mtp file: " + out.toAbsolutePath() + System.lineSeparator(), printed.toString());
  }

  @Test
  void refusesBadCommandLine() throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    // This is the classes directory or jar holding Main, used as the child JVM's classpath.
    String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Path out = dir.resolve("out.mtp");
    // The first command line lacks --out. The second has an unknown --x flag.
    String[][] commandLines = {{"--manifest", "m.json"}, {"--manifest", "m.json", "--out", out.toString(), "--x", "y"}};
    for (String[] args : commandLines) {
      List<String> command = new ArrayList<>(List.of(java, "-cp", classes, Main.class.getName()));
      command.addAll(List.of(args));
      Process process = new ProcessBuilder(command).start();
      // Standard error is read fully before waitFor, so the child cannot block on a full pipe.
      String stderr = new String(process.getErrorStream().readAllBytes());
      assertEquals(1, process.waitFor());
      assertEquals("Arguments: --src SrcDir --assets AssetsDir --libs LibsDir --manifest ManifestPath --out OutPath",
          stderr.trim());
      assertFalse(Files.exists(out));
    }
  }

  @Test
  void skipsMissingInputsAndStoresOtherIconsAsPng() throws Exception {
    Path manifest = write("manifest.json");
    Path out = dir.resolve("only.mtp");
    // Only --manifest and --out are given, and the flags left out add no entries.
    Main.main(new String[] {"--manifest", manifest.toString(), "--out", out.toString()});
    assertEquals(List.of("manifest.json"), entries(out));

    write("icon.webp");
    // A --src that is a file and a --libs that does not exist add nothing, and a webp icon is
    // stored under the name icon.png.
    Main.main(new String[] {"--src", manifest.toString(), "--libs", dir + "/none", "--manifest", manifest.toString(),
        "--icon", dir + "/icon.webp", "--out", out.toString()});
    assertEquals(List.of("icon.png", "manifest.json"), entries(out));
  }
}
