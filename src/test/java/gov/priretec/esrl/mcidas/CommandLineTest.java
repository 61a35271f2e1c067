/*
 * Runs McArea2NetCDF's main in a child JVM so that its System.exit status can be checked, with
 * stubs/ ahead of PATH so that programs it runs by name are looked up there first. Each run sets
 * the shared status and output fields, which the test that called it then checks. The tests cover
 * notification and file logging, help text, argument errors giving status 255, keeping an existing
 * output unless -r is given, and the default /tmp output directory.
 */
package gov.priretec.esrl.mcidas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that end in System.exit, run through main in a child JVM with stubs/ first on PATH.
 */
public class CommandLineTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private int status;
  private String output;

  private void run(String... args) throws Exception {
    // The child uses the running JVM's java binary and class path, so it loads the same classes as
    // the test.
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), McArea2NetCDF.class.getName()));
    command.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
    pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    Process p = pb.start();
    // Stderr is merged into stdout, so reading this one stream to the end before waitFor keeps the
    // child from blocking on a full pipe.
    output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    status = p.waitFor();
  }

  @Test
  public void notifiesProcessAndLogsToFile() throws Exception {
    File out = tmp.newFolder(), logs = tmp.newFolder();
    run("-a", "samples/AREA0001", "-o", out.getPath(), "-n", "etc/area2nc_image.xml", "-p", "test.proc", "-l", logs.getPath());
    assertEquals(output, 0, status);
    List<String> notes = Files.readAllLines(new File(logs, "textNotify.log").toPath());
    assertEquals(1, notes.size());
    assertTrue(notes.get(0), notes.get(0).contains("file=" + out.getPath() + "/093381814.nc process=test.proc product=MMXX54"));
    // The -l directory must hold exactly one log file, named with 16 digits and ending in
    // .MyLogger.
    File[] logFiles = logs.listFiles((dir, name) -> name.matches("\\d{16}\\.MyLogger"));
    assertEquals(1, logFiles.length);
    String log = new String(Files.readAllBytes(logFiles[0].toPath()), StandardCharsets.UTF_8);
    assertTrue(log.contains("Finished file " + out.getPath() + "/093381814.nc"));
    assertFalse("area parameters logged without -v", output.contains("Num lines:"));
  }

  @Test
  public void helpPrintsUsageAndMcidasNames() throws Exception {
    run("-h");
    assertEquals(0, status);
    assertTrue(output.contains("Usage : McArea2NetCDF -a <area file>"));
    assertTrue(output.contains("mcidas_names:"));
    assertTrue(output.contains(" sensor_id\n"));
  }

  @Test
  public void argumentErrorsPrintUsageAndExit255() throws Exception {
    run("-a", "samples/AREA0001", "-o", tmp.getRoot().getPath());
    assertEquals(255, status);
    assertTrue(output.contains("missing arguments\nUsage : "));
    run("-a", "samples/AREA0001", "-z");
    assertEquals(255, status);
    assertTrue(output.contains("Invalid arg...\n"));
    // Neither failed run may leave anything in the temporary root.
    assertEquals(0, tmp.getRoot().list().length);
  }

  @Test
  public void existingOutputIsReplacedOnlyWithR() throws Exception {
    // The output name is 093381814 plus the -e extension. The file is created first, so the run
    // without -r must exit 255 and leave its content as it was.
    File existing = new File(tmp.getRoot(), "093381814_img");
    Files.write(existing.toPath(), "keep".getBytes(StandardCharsets.US_ASCII));
    run("-a", "samples/AREA0001", "-o", tmp.getRoot().getPath(), "-n", "etc/area2nc_image.xml", "-e", "_img");
    assertEquals(255, status);
    assertEquals("keep", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.US_ASCII));

    run("-a", "samples/AREA0001", "-o", tmp.getRoot().getPath(), "-x", "etc/area2nc_image.xml", "-e", "_img", "-r", "-v");
    assertEquals(output, 0, status);
    // With -r the file is replaced by a netCDF file, whose first three bytes are CDF.
    assertEquals("CDF", new String(Files.readAllBytes(existing.toPath()), 0, 3, StandardCharsets.US_ASCII));
    assertTrue(output.contains("Num lines:   40"));
    assertTrue(output.contains(" Writing \"end_line\"   value is: 1090"));
  }

  @Test
  public void outputDirectoryDefaultsToTmp() throws Exception {
    // The process id in the extension keeps the name unique in the shared /tmp, and finally
    // deletes the file.
    String extension = "_default_dir_" + ProcessHandle.current().pid();
    File written = new File("/tmp/093381814" + extension);
    try {
      run("-a", "samples/AREA0001", "-n", "etc/area2nc_image.xml", "-e", extension);
      assertEquals(output, 0, status);
      assertTrue(written.isFile());
    } finally {
      written.delete();
    }
  }
}
