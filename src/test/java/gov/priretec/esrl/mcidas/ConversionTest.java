package gov.priretec.esrl.mcidas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.Index;
import ucar.nc2.NetcdfFile;

/**
 * The three local conversions, run as main runs them, read back from the written file.
 */
public class ConversionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Converts an AREA source with a template into outDir and opens the file written; all samples
   * start at 2009-12-04 18:14 UTC.
   */
  static NetcdfFile convert(File outDir, String area, String template, String extension) throws Exception {
    new McArea2NetCDF(new String[] {"-a", area, "-o", outDir.getPath(), "-n", template, "-e", extension, "-r"});
    return NetcdfFile.open(new File(outDir, "093381814" + extension).getPath());
  }

  static String text(NetcdfFile nc, String name) throws Exception {
    return ((ArrayChar) nc.findVariable(name).read()).getString();
  }

  static float scalar(NetcdfFile nc, String name) throws Exception {
    return nc.findVariable(name).read().getFloat(0);
  }

  /** Every lat/lon of the grid is on the disk, near the sub-satellite point (0N, 75W). */
  static void assertNearSubSatellitePoint(NetcdfFile nc) throws Exception {
    Array lat = nc.findVariable("lat").read();
    Array lon = nc.findVariable("lon").read();
    for (int i = 0; i < 8; i++) {
      assertEquals(0.0, lat.getFloat(i), 1.0);
      assertEquals(-75.0, lon.getFloat(i), 1.0);
    }
  }

  /** Copies a one-band sample into a two-band AREA file whose second band is all zero. */
  static String twoBands(File dir, String sample) throws Exception {
    ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(sample)));
    int data = in.getInt(33 * 4), width = in.getInt(10 * 4), pixels = in.getInt(8 * 4) * in.getInt(9 * 4);
    ByteBuffer out = ByteBuffer.allocate(data + 2 * width * pixels).put(in.array(), 0, data);
    out.putInt(13 * 4, 2).putInt(18 * 4, in.getInt(18 * 4) * 3);
    for (int i = 0; i < pixels; i++) {
      out.put(in.array(), data + i * width, width).position(out.position() + width);
    }
    File area = new File(dir, new File(sample).getName() + "_2bands");
    Files.write(area.toPath(), out.array());
    return area.getPath();
  }

  /** Writes a copy of a template, with the first match of regex replaced. */
  String template(String template, String regex, String replacement) throws Exception {
    File file = new File(tmp.newFolder(), new File(template).getName());
    Files.writeString(file.toPath(), Files.readString(Paths.get(template)).replaceFirst(regex, replacement));
    return file.getPath();
  }

  @Test
  public void plainImageIsOffsetThinnedNavigatedAndNamedInUtc() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    NetcdfFile nc;
    try {
      TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
      nc = convert(tmp.getRoot(), "samples/AREA0001", "etc/area2nc_image.xml", "_img");
    } finally {
      TimeZone.setDefault(zone);
    }
    // template start 1010/2020 at resolution 4 over an area from 1000/2000 at resolution 2:
    // grid point (y, x) is area line 5 + 2y, element 10 + 2x; RECT navigation 40N 105W at
    // 1000/2000, 0.1 degree per image line and element
    Array image = nc.findVariable("image").read();
    Array lat = nc.findVariable("lat").read();
    Array lon = nc.findVariable("lon").read();
    Index ix = image.getIndex();
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 30; x++) {
        ix.set(y, x);
        int line = 5 + 2 * y, elem = 10 + 2 * x;
        boolean inArea = line < 40 && elem < 60;
        assertEquals(inArea ? (byte) (line * 16 + elem) : 0, image.getByte(ix));
        assertEquals(inArea ? 39f - 0.4f * y : Float.NaN, lat.getFloat(ix), 1e-4);
        assertEquals(inArea ? -103f + 0.4f * x : Float.NaN, lon.getFloat(ix), 1e-4);
      }
    }
    assertEquals(1090, nc.findVariable("end_line").readScalarInt());
    assertEquals(2, nc.findVariable("line_step").readScalarInt());
    assertEquals(51, nc.findVariable("sensor_id").readScalarInt());
    assertEquals("synthetic plain RECT sample", text(nc, "memo_field").trim());
    assertFalse(nc.findGlobalAttribute("created").getStringValue().trim().isEmpty());
    assertEquals("samples/AREA0001", nc.findGlobalAttribute("areaFile").getStringValue().trim());
    nc.close();
  }

  @Test
  public void gvarImagerStartsAtSatelliteDefaultAndScalesFromCalBlock() throws Exception {
    NetcdfFile nc = convert(tmp.getRoot(), "samples/AREA0002", "etc/area2nc_gvar_imager.xml", "_11u");
    // startLine_g12/startElem_g12 7820/15240 at resolution 8 over an area from 7800/15200 at
    // resolution 4; the sample's 10-bit counts are (line * 10 + element) % 1024, shifted left 5
    assertEquals(7820, nc.findVariable("start_line").readScalarInt());
    assertEquals(15240, nc.findVariable("start_element").readScalarInt());
    Array image = nc.findVariable("image").read();
    Index ix = image.getIndex();
    for (int y = 0; y < 25; y++) {
      for (int x = 0; x < 30; x++) {
        int line = 5 + 2 * y, elem = 10 + 2 * x;
        assertEquals(line < 50 && elem < 60 ? (line * 10 + elem) % 1024 : 0, image.getShort(ix.set(y, x)));
      }
    }
    assertNearSubSatellitePoint(nc);
    Array bias = nc.findVariable("scalingBias").read();
    Array gain = nc.findVariable("scalingGain").read();
    for (int y = 0; y < 25; y++) {
      assertEquals(15.6875f, bias.getFloat(y), 0f);
      assertEquals(5.25f, gain.getFloat(y), 0f);
    }
    assertEquals("S002", text(nc, "imc_id"));
    assertEquals("11u", text(nc, "wavelength"));
    assertEquals(-75.0f, scalar(nc, "Lop"), 1e-4);
    assertEquals(5, nc.findVariable("east_west_cycles").readScalarShort());
    assertEquals(3, nc.findVariable("north_south_cycles").readScalarShort());
    Array orbitAttitude = nc.findVariable("orbitAttitude").read();
    assertEquals(-1.3089969, orbitAttitude.getDouble(4), 1e-9);
    assertEquals(3e-5, orbitAttitude.getDouble(16), 1e-12);
    nc.close();
  }

  @Test
  public void gvarSounderWritesEveryBandAndItsCalibration() throws Exception {
    NetcdfFile nc = convert(tmp.getRoot(), "samples/AREA0003", "etc/area2nc_gvar_sounder.xml", "_sdr");
    Array sounding = nc.findVariable("sounding").read();
    Index ix = sounding.getIndex();
    for (int b = 0; b < 19; b++) {
      for (int line = 0; line < 8; line++) {
        for (int e = 0; e < 10; e++) {
          assertEquals(b * 1000 + line * 10 + e, sounding.getShort(ix.set(b, line, e)));
        }
      }
    }
    // the sample's calibration words are stored byte-swapped: bias 100 + b, gain 2 + b / 4
    Array bias = nc.findVariable("scalingBias").read();
    Array gain = nc.findVariable("scalingGain").read();
    ix = bias.getIndex();
    for (int b = 0; b < 18; b++) {
      for (int line = 0; line < 8; line++) {
        assertEquals(100f + b, bias.getFloat(ix.set(b, line)), 0f);
        assertEquals(2f + b / 4f, gain.getFloat(ix.set(b, line)), 0f);
      }
    }
    assertArrayEquals(new int[] {8, 10}, nc.findVariable("lat").getShape());
    assertNearSubSatellitePoint(nc);
    // navigation words 15, 16 and 17 of the sample are 100, 200 and 300
    assertEquals(1f, scalar(nc, "spacecraft_comp_roll"), 0f);
    assertEquals(2f, scalar(nc, "spacecraft_comp_pitch"), 0f);
    assertEquals(3f, scalar(nc, "spacecraft_comp_yaw"), 0f);
    nc.close();
  }

  @Test
  public void multiBandImagesGiveTheFirstBandToTheLastLine() throws Exception {
    // 15 grid lines end at area line 33 of 40, and 20 at line 43 of 50: the last line has data
    String[][] runs = {
      {"samples/AREA0001", template("etc/area2nc_image.xml", "\"y\" length=\"20\"", "\"y\" length=\"15\"")},
      {"samples/AREA0002", template("etc/area2nc_gvar_imager.xml", "\"y\" length=\"25\"", "\"y\" length=\"20\"")}};
    for (String[] run : runs) {
      NetcdfFile one = convert(tmp.newFolder(), run[0], run[1], ".nc");
      NetcdfFile two = convert(tmp.newFolder(), twoBands(tmp.getRoot(), run[0]), run[1], ".nc");
      assertArrayEquals(run[0], (short[]) one.findVariable("image").read().get1DJavaArray(short.class),
          (short[]) two.findVariable("image").read().get1DJavaArray(short.class));
      one.close();
      two.close();
    }
  }

  @Test
  public void aFailedWriteFailsTheConversion() throws Exception {
    String noImage = "(?s)<variable name=\"image\".*?</variable>";
    String[][] runs = {
      {"samples/AREA0001", template("etc/area2nc_image.xml", noImage, "")},
      {"samples/AREA0002", template("etc/area2nc_gvar_imager.xml", noImage, "")},
      // a y dimension in the template is kept, and 4 lines are too few for the sounder's 8
      {"samples/AREA0003", template("etc/area2nc_gvar_sounder.xml", "<dimension", "<dimension name=\"y\" length=\"4\"/><dimension")}};
    for (String[] run : runs) {
      assertThrows(run[0], McAreaException.class, () -> convert(tmp.newFolder(), run[0], run[1], ".nc"));
    }
  }
}
