package gov.priretec.esrl.mcidas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading the image through an adde:// URL from the ADDE stand-in in stubs/, on a loopback port.
 */
public class AddeTest {

  private static Process server;
  private static String url;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void startServer() throws Exception {
    String java = System.getProperty("java.home") + "/bin/java";
    // Port 0 lets the server take any free port, and SAMPLE=samples maps group SAMPLE to the
    // samples directory.
    server = new ProcessBuilder(java, "stubs/AddeServer.java", "0", "SAMPLE=samples").redirectErrorStream(true).start();
    String banner = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    // The first line printed is the listening banner, and its last word is the port.
    url = "adde://127.0.0.1:" + banner.substring(banner.lastIndexOf(' ') + 1) + "/imagedata?group=SAMPLE&descr=";
  }

  @AfterClass
  public static void stopServer() {
    server.destroy();
  }

  @Test
  public void imageFromServerEqualsLocalConversion() throws Exception {
    String template = "etc/area2nc_gvar_imager.xml";
    short[] local = (short[]) ConversionTest.convert(tmp.newFolder(), "samples/AREA0002", template, "_11u")
        .findVariable("image").read().copyTo1DJavaArray();
    short[] remote = (short[]) ConversionTest.convert(tmp.newFolder(), url + "AREA0002", template, "_11u")
        .findVariable("image").read().copyTo1DJavaArray();
    assertArrayEquals(local, remote);
  }

  @Test
  public void unknownDatasetFailsWithoutWritingAFile() throws Exception {
    File out = tmp.newFolder();
    try {
      ConversionTest.convert(out, url + "NOSUCH", "etc/area2nc_gvar_imager.xml", "_11u");
      fail("no exception for an unknown dataset");
    } catch (McAreaException e) {
      assertEquals(0, out.list().length);
    }
  }
}
