/*
 * Opens a McIDAS AREA file and copies its directory into adMap, a name-keyed sorted map that other
 * classes read by key, while the data, navigation and calibration getters hand back what the
 * opened AreaFile returns. The constructor fills the map before any other call can happen, and
 * getStartTime and dumpAreaDirectoryMap depend on it being filled. A few entries are adjusted as
 * they are stored: two-digit-year dates get a century added, and sensor codes in two ranges become
 * satellite numbers.
 */
package gov.priretec.esrl.mcidas;

import edu.wisc.ssec.mcidas.AREAnav;
import edu.wisc.ssec.mcidas.AreaDirectory;
import edu.wisc.ssec.mcidas.AreaFile;
import edu.wisc.ssec.mcidas.AreaFileException;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class AreaFileReader {

  private Logger logger = null;
  private boolean verbose = false;

  private AreaFile _af = null;
  private AreaDirectory _ad;
  /**
   * Readers cast values by key: start_time must be a Date, bands an int array, band a Byte, and
   * the getValue entries are boxed Integers.
   */
  public TreeMap<String,Object> adMap;
  /**
   * Replaced by the directory's own array when the map is loaded, so this initial size is never
   * what the dump reads.
   */
  private int[] bands = new int[20];

  /**
   * Creates an AreaFileReader from an AreaFile  
   *
   * @param file name of the area file
   */
  public AreaFileReader (String file) throws McAreaException {

    logger = MyLogger.logger;
    verbose = MyLogger.verbose;

    try {
      // Order matters: the directory comes from the opened file, and the map reads the directory.
      _af = new AreaFile(file);
      _ad = _af.getAreaDirectory();
      loadAreaDirectoryMap();
    }
    catch (AreaFileException afe) {
      // Any AreaFileException from opening or loading becomes a McAreaException whose message
      // carries the file name.
      throw new McAreaException ("can't open Area File "+file);
    }

  }

  /** 
   *  fills adMap with directory key/value pairs
   *
   */

  private void loadAreaDirectoryMap() throws AreaFileException {

    // A TreeMap keeps keys sorted, so the dump prints them alphabetically rather than in insertion
    // order.
    adMap = new TreeMap<String,Object>();

    adMap.put ("center_latitude",          _ad.getCenterLatitude()); 
    adMap.put ("center_latitude_res",      _ad.getCenterLatitudeResolution());
    adMap.put ("center_longitude",         _ad.getCenterLongitude());
    adMap.put ("center_longitude_res",     _ad.getCenterLongitudeResolution());
    adMap.put ("num_lines",                _ad.getLines());
    adMap.put ("num_elements",             _ad.getElements());
    adMap.put ("memo_field",               _ad.getMemoField());
    adMap.put ("nominal_time",             _ad.getNominalTime());
    adMap.put ("sensor_id",                _ad.getSensorID());
    adMap.put ("sensor_type",              _ad.getSensorType());
    adMap.put ("source_type",              _ad.getSourceType());
    adMap.put ("start_time",               _ad.getStartTime());
    adMap.put ("calibration_type",         _ad.getCalibrationType());
    adMap.put ("calibration_unit_name",    _ad.getCalibrationUnitName());
    adMap.put ("calibration_scale_factor", _ad.getCalibrationScaleFactor());

    // These are raw directory words fetched by position and stored as boxed Integers, which
    // AreaDataWriter unboxes with (Integer) casts.
    adMap.put ("data_width",               _ad.getValue(10));
    adMap.put ("data_offset",              _ad.getValue(33));
    adMap.put ("doc_length",               _ad.getValue(48));
    adMap.put ("cal_length",               _ad.getValue(49)); 
    adMap.put ("cal_offset",               _ad.getValue(62)); 
    adMap.put ("element_resolution",       _ad.getValue(12));
    adMap.put ("level_length",             _ad.getValue(50));
    adMap.put ("line_resolution",          _ad.getValue(11));
    adMap.put ("nav_offset",               _ad.getValue(34));
    adMap.put ("num_bands",                _ad.getValue(13));
    adMap.put ("prefix_size",              _ad.getValue(14));
    adMap.put ("project_number",           _ad.getValue(15));
    adMap.put ("status",                   _ad.getValue( 0));
    adMap.put ("start_line",               _ad.getValue( 5));
    adMap.put ("start_element",            _ad.getValue( 6));
    adMap.put ("val_code",                 _ad.getValue(35));
    adMap.put ("version",                  _ad.getValue(1));

    // dates with a 2-digit year get a 19 prepended

    int cd = _ad.getValue(16);
    // Only values below 200000 change: for example, 99123 is stored as 1999123, while 2005123
    // stays as it is.
    if (cd < 200000) {
      cd += 1900000;
    }
    adMap.put ("creation_date",            cd);

    adMap.put ("creation_time",            _ad.getValue(17));

    // The image date gets the same rule as the creation date.
    cd = _ad.getValue(3);
    if (cd < 200000) {
      cd += 1900000;
    }
    adMap.put ("image_date",               cd);

    adMap.put ("image_time",               _ad.getValue(4));

    bands = _ad.getBands();
    adMap.put ("bands",                    bands);
    // Only the first band number is kept here, narrowed to a byte.
    adMap.put ("band", (byte)bands[0]);

    // map GOES sensor codes to satellite numbers (two codes per satellite)

    int sensorID = _ad.getSensorID();

    // Integer division pairs the codes: 70 and 71 both give 35 - 27 = 8, and 79 gives 39 - 27 =
    // 12; in the second range, 180 gives 90 - 77 = 13 and 187 gives 93 - 77 = 16. Codes outside
    // both ranges are stored unchanged.
    if (sensorID >= 70 && sensorID <= 79) {
      sensorID = (sensorID / 2) - 27;
    }
    else if (sensorID >= 180 && sensorID <= 187) {
      sensorID = (sensorID / 2) - 77;
    }

    adMap.put ("satellite_number", sensorID);

  }

  /** 
   *  returns a 3-d array of McIDAS data (bands, lines, elements)
   */

  public int [][][] getAreaData() throws AreaFileException {
    // Returns data ordered bands, lines, elements; AreaGvarImagerWriter reads only band index 0.
    return _af.getData();
  }

  /** 
   *  returns the area navigation
   */

  public AREAnav getAreaNavigation() throws AreaFileException {
    return _af.getNavigation();
  }

  /** 
   *  returns the raw navigation block as an integer array
   */

  public int [] getAreaNavArray() throws AreaFileException {
    return _af.getNav();
  }

  /** 
   *  returns the raw calibration block as an integer array
   */

  public int [] getCalArray() throws AreaFileException {
    return _af.getCal();
  }

  /** 
   * return start time of image (unix seconds)
   */

  public int getStartTime() {
    // Converts milliseconds to whole seconds with long division before narrowing to int; for
    // example, 86400000 ms becomes 86400.
    return (int)(((Date)adMap.get("start_time")).getTime()/1000L);
  }

  /**
     Dumps out the map of AreaDirectory key/value pairs
  */

  public void dumpAreaDirectoryMap() {
    Iterator<String> it = adMap.keySet().iterator();
    String key;

    System.out.println("=== Area Directory data from map: ");
    while (it.hasNext()) {
      key = it.next();
      System.out.println(key + ":  " + adMap.get(key));
    }
    // The band loop runs num_bands times over the bands array stored at load time.
    for (int i = 0; i < (Integer)adMap.get("num_bands") ; i++) {
      System.out.println(" band:  " + bands[i]);
    }
    System.out.println("===");
  }

  /** 
   * Prints out a list of names from the McIDAS AREA file which can be 
   * used as mcidas_name="xxxxx"
   */

  public static void listMcIDASNames() {
    // The names printed here are fixed text, not read from adMap, so a key added to the map
    // appears in this list only if it is also added here.
    System.out.print("\nmcidas_names:\n\n "  +
      "center_latitude\n "        +
      "center_longitude\n "       +
      "num_lines\n "              +
      "num_elements\n "           +
      "memo_field\n "             +
      "nominal_time\n "           +
      "sensor_id\n "              +
      "sensor_type\n "            +
      "source_type\n "            +
      "start_time\n "             +
      "calibration_type\n "       +
      "calibration_unit_name\n "  +
      "calibration_scale_factor\n "+

      "data_width\n "             +
      "data_offset\n "            +
      "doc_length\n "             +
      "element_resolution\n "     +
      "level_length\n "           +
      "line_resolution\n "        +
      "nav_offset\n "             +
      "num_bands\n "              +
      "prefix_size\n "            +
      "project_number\n "         +
      "status\n "                 +
      "start_line\n "             +
      "start_element\n "          +
      "val_code\n "               +
      "version\n "                +
      "creation_date\n "          +
      "creation_time\n "          +
      "image_date\n "             +
      "image_time\n "             +

      "bands\n "                  +
      "band\n "                   +

      "");
  }

}
