package gov.priretec.esrl.mcidas;

import edu.wisc.ssec.mcidas.AREAnav;
import edu.wisc.ssec.mcidas.AreaFileException;

import org.apache.log4j.Logger;

import ucar.nc2.Variable;

/**
 * Base for writers that copy one McIDAS AREA file into a netCDF file through nh. The constructor
 * reads the directory values first, then the data, nav and cal blocks, then copies nh's netCDF
 * geometry, so subclasses can use all of these fields.
 */
public abstract class AreaDataWriter {

  protected Logger logger = null;
  protected boolean verbose = false;
  protected int imageTime;
  protected int dataWidth;
  protected int numBands;

  // AREA equivalents, from directory
  protected int lineRes_area = 1;
  protected int elemRes_area = 1;
  /**
   * Both steps stay 1 unless a subclass changes them. writeStandardVars writes their current
   * values, so it only reflects thinning if it runs after writeData.
   */
  protected int lineStep = 1;  // line skip factor when thinning
  protected int elemStep = 1;  // el skip factor when thinning
  protected int startLine_area;
  protected int startElement_area;
  protected int numLines_area;
  protected int numElements_area;

  // NetCDF equivalents, from the NetCDFHandler
  protected int startLine_nc = 0;
  protected int startElement_nc = 0;
  /**
   * Nine entries, one per satellite: the GVAR writer indexes them with satellite_number minus 8,
   * so numbers 8 to 16.
   */
  protected int [] startLine_gvar   = {0, 0, 0, 0, 0, 0, 0, 0, 0};
  protected int [] startElement_gvar= {0, 0, 0, 0, 0, 0, 0, 0, 0};

  protected int lineRes_nc;
  protected int elemRes_nc;
  protected int numLines_nc;
  protected int numElements_nc;

  protected boolean haveLatLons;
  protected String latitude;
  protected String longitude;

  protected int [][][] area_data;
  protected byte [][] line_prefix = null;
  protected int[] cal;        // calibration block
  protected int[] navArray;   // navigation block
  protected AREAnav nav;

  protected int[] bands;


  protected AreaFileReader afr;
  protected NetCDFHandler nh;

  /**
   * Sets up a writer for a mcidas area data file and the netCDF file handled by nh
   *
   * @param afr an AreaFileReader 
   * @param nh an initialized  NetCDFHandler
   * @throws AreaFileException
   *
   */
  public AreaDataWriter(AreaFileReader afr, NetCDFHandler nh)
    throws AreaFileException
  {

    this.afr = afr;
    this.nh  = nh;

    logger = MyLogger.logger;
    verbose= MyLogger.verbose;

    // Every key read here must be in adMap. A missing key casts null to Integer, and unboxing it
    // throws NullPointerException.
    loadAreaParameters();

    // copy mapped values from the area directory into netCDF vars
    writeMcNameMapVars();

    // get data from AreaFileReader
    area_data = afr.getAreaData();
    navArray  = afr.getAreaNavArray();
    nav       = afr.getAreaNavigation();
    cal       = afr.getCalArray();

    // local pointers to assorted parameters
    numLines_nc = nh.numLines_nc;
    numElements_nc = nh.numElements_nc;
    lineRes_nc = nh.lineRes_nc;
    elemRes_nc = nh.elemRes_nc;
    startLine_nc  = nh.startLine_nc;
    startElement_nc  = nh.startElement_nc;

    // this stuff might not be used for non-GVAR
    for (int i = 0; i < nh.startLine_gvar.length ; i++) {
      startLine_gvar[i] = nh.startLine_gvar[i];
      startElement_gvar[i] = nh.startElement_gvar[i];
    }

    haveLatLons = nh.haveLatLons();
    latitude  = nh.latName;
    longitude = nh.lonName;

  }

  public abstract void writeData() throws McAreaException;
  public abstract void writeNavAndCalVars ();

  //********************************************
  // Utility methods here
  // *******************************************

/**
   * Retrieves and stores Area parameters from the AreaReader
   */

  public void loadAreaParameters() {
    imageTime  = afr.getStartTime();
    elemRes_area   = (Integer)afr.adMap.get("element_resolution");
    lineRes_area   = (Integer)afr.adMap.get("line_resolution");
    startLine_area = (Integer)afr.adMap.get("start_line");
    startElement_area = (Integer)afr.adMap.get("start_element");
    dataWidth  = (Integer)afr.adMap.get("data_width");
    numElements_area = (Integer)afr.adMap.get("num_elements");
    numLines_area = (Integer)afr.adMap.get("num_lines");
    numBands   = (Integer)afr.adMap.get("num_bands");
    bands      = (int[])afr.adMap.get("bands");

  }


  public void dumpAreaParameters() {
    logger.info("Image time:  " + imageTime);
    logger.info("Num lines:   " + numLines_area);
    logger.info("Num els:     " + numElements_area);
    logger.info("Start Line:  " + startLine_area);
    logger.info("Start Elem:  " + startElement_area);
    logger.info("Num bands:   " + numBands);

    logger.info("Sensor ID:   " + afr.adMap.get("sensor_id"));
    logger.info("Sensor Type: " + afr.adMap.get("sensor_type"));
    logger.info("Source Type: " + afr.adMap.get("source_type"));
    logger.info("Data width:  " + dataWidth);
    logger.info("Element res: " + elemRes_area);
    logger.info("Line res:    " + lineRes_area);

  }

  /**
   * Writes the area directory values named in the mcidas name map into their netCDF vars
   */

  public void writeMcNameMapVars() {
    // loop over mcidas name map
    // for each that was found in the area directory, dump into into netCDF vars
    Variable var;

    // Only names that are both mapped and present in the directory are written. The value keeps
    // its directory type (Integer, String, Date, int[], Byte), so the mapped variable must accept
    // it.
    for (String key : nh.mcNameMap.keySet()) {
      if (afr.adMap.containsKey(key)) {
        var = nh.mcNameMap.get(key);
        nh.writeVariableData(var.getName(), afr.adMap.get(key) );
      }
    }
 }

  /**
   * Writes out the (possibly updated) data cooresponding to basic (Cartesian) coordinates
   *
   */

  public void writeStandardVars () {

    // some standard values to add
    nh.writeVariableData("reference_time", (double) imageTime);

    // based on data from the area directory, these may have changed if thinning was applied
    nh.writeVariableData("num_lines"   , numLines_nc   );
    nh.writeVariableData("num_elements", numElements_nc);

    nh.writeVariableData("ny", numLines_nc   );
    nh.writeVariableData("nx", numElements_nc);

    // same as area
    nh.writeVariableData("data_width", dataWidth);

    nh.writeVariableData("line_resolution",    lineRes_nc );
    nh.writeVariableData("element_resolution", elemRes_nc );

    nh.writeVariableData("line_step"   , lineStep);
    nh.writeVariableData("element_step", elemStep);

    nh.writeVariableData("start_line"   , startLine_nc   );
    nh.writeVariableData("start_element", startElement_nc);

    // The end is exclusive: one step past the last sampled line. For example, start 1000, 500
    // lines at resolution 4 gives 1000 + 2000 = 3000.
    int endLine    = startLine_nc    + ( numLines_nc * lineRes_nc   );
    int endElement = startElement_nc + ( numElements_nc * elemRes_nc);

    nh.writeVariableData("end_line"   , endLine   );
    nh.writeVariableData("end_element", endElement);

  }


}
