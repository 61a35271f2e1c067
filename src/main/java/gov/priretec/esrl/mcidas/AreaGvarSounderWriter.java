package gov.priretec.esrl.mcidas;

import edu.wisc.ssec.mcidas.AreaFileException;

import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.ma2.Index;

/**
* AreaGvarSounderWriter - class to create and write a NetCDF file equivalent
* of a McIDAS AREA file.
* 
*/
public class AreaGvarSounderWriter extends AreaDataWriter {

  /**
   * Constructs a new writer given AreaFileReader objects and a NetCDFHandler.
   * 
   * @param afr - AreaFileReader object(s) related to the McIDAS AREA file
   * @param nh - NetCDFHandler related to new file
   * 
   * @throws IOException
   * @throws AreaFileException
   */
  public AreaGvarSounderWriter(AreaFileReader afr, NetCDFHandler nh)
                 throws AreaFileException, IOException {

    super(afr, nh);
    // The variables are declared here, right after the superclass has set the dimensions, so they
    // exist before any write method runs.
    this.createSounderScanAreaArrays();
  }

  /**
   * Create all the arrays needed for sounder data.  This includes 
   * lat/lon arrays and the sounding data array.
   * 
   * NOTE: lat/lon arrays are only created if lat/lon output
   * was requested.
   * 
   * @throws IOException
   */
  public void createSounderScanAreaArrays() throws IOException {

    // We create a data array for ALL bands of image data, and also arrays
    // for lat/lon as well.

    numLines_nc    = numLines_area;
    numElements_nc = numElements_area;

    // Band-major order matches area_data[band][line][element], which writeData copies straight
    // across.
    int[]    dataDims     = new int[]    {
                              numBands, numLines_nc, numElements_nc};
    String[] dataDimNames = new String[] {"wavelength", "y", "x"};
    String[] dataAttrs    = new String[] {"units", "long_name", "standard_name"};
    String[] valueAttrs   = new String[] {
                              "counts", "Sounder Pixel Values", "SDATA"};

    nh.addDataVariable( "sounding", dataDims, dataDimNames,
                                               DataType.SHORT, dataAttrs, valueAttrs);

    // add scaling gain and bias arrays
    dataDims     = new int[]    {numBands, numLines_nc};
    dataDimNames = new String[] {"wavelength", "y"};
    dataAttrs    = new String[] {"long_name", "gvar_name", "standard_name"};
    valueAttrs   = new String[] {
                              "Infrared Scaling Bias",
                              "SISFB, words 3991 - 4278",
                              "scaling_bias"};

    // Bias and gain are one value per band per line, filled in by writeNavAndCalVars.
    nh.addDataVariable( "scalingBias", dataDims, dataDimNames,
                                               DataType.FLOAT, dataAttrs, valueAttrs);

    // Gain reuses the dimensions, dimension names and attribute names of the bias variable; only
    // the attribute values change.
    valueAttrs   = new String[] {
                              "Infrared Scaling Gain",
                              "SISF1, words 4279 - 4566",
                              "scaling_gain"};

    nh.addDataVariable( "scalingGain", dataDims, dataDimNames,
                                               DataType.FLOAT, dataAttrs, valueAttrs);


    // Only add the lat/lons if they were requested.

    if (haveLatLons) {

      // Lat/lon have no band dimension, and writeData writes them one row at a time.
      dataDims     = new int[]    {numLines_nc, numElements_nc};
      dataDimNames = new String[] {"y", "x"};
      dataAttrs    = new String[] {"standard_name"};
      valueAttrs   = new String[] {"latitude"};
      nh.addDataVariable( "lat", dataDims, dataDimNames,
                                                 DataType.FLOAT, dataAttrs, valueAttrs);
      valueAttrs   = new String[] {"longitude"};
      nh.addDataVariable( "lon", dataDims, dataDimNames,
                                                 DataType.FLOAT, dataAttrs, valueAttrs);
    }
  }

  /**
   * Write the image, lat and lon data to the NetCDF file.
   */
  @Override
  public void writeData() throws McAreaException {

    // rearrange and write rows
    ArrayInt.D3 nc_data  = new ArrayInt.D3(numBands, numLines_nc, numElements_nc);
    int[]   origin       = new int[3];
    int[]   ll_origin    = new int[2];
    ll_origin[0] = 0;
    ll_origin[1] = 0;

    // Navigation arrays hold element in [0][0] and line in [1][0]; toLatLon returns latitude in
    // [0][0] and longitude in [1][0].
    float[][] pix_line   = new float[2][1];
    float[][] lat_lon    = new float[2][1];

    // These are single-row buffers reused for every line; all numElements_nc entries are
    // overwritten before each write.
    Array lat_array   = new ArrayFloat.D2(1, numElements_nc);
    Array lon_array   = new ArrayFloat.D2(1, numElements_nc);

    Index lat_index = lat_array.getIndex();
    Index lon_index = lon_array.getIndex();

    try {

      for (int b = 0; b < numBands; b++) {
        for (int line = 0; line < numLines_nc; line++) {
          for (int e = 0; e < numElements_nc; e++) {

            // The cast keeps only the low 16 bits of each count.
            nc_data.set(b, line, e, (short) area_data[b][line][e]);
          }
        }
      }

      // write out the image data

      origin[2] = 0;
      origin[1] = 0;
      origin[0] = 0;
      // The whole cube goes out in one write, so numBands*lines*elements values are held in
      // memory.
      nh.writeArrayData("sounding", origin, nc_data);

      if (haveLatLons) {

        logger.info("write latlons:  "+haveLatLons);
        // write out lat and lon data
        for (int line = 0; line < numLines_nc; line++) {

          pix_line[1][0] = line;

          for (int e = 0; e < numElements_nc; e++) {

            pix_line[0][0] = e;

            // Navigation gets zero-based area line/element indices, not absolute image
            // coordinates.
            lat_lon = nav.toLatLon(pix_line);

            lat_array.setFloat( lat_index.set(0,e), lat_lon[0][0]);
            lon_array.setFloat( lon_index.set(0,e), lat_lon[1][0]);
          }

          ll_origin[0] = line;
          // ll_origin[1] stays 0, so each write fills row "line" from its first column.
          nh.writeArrayData(latitude,  ll_origin, lat_array);
          nh.writeArrayData(longitude, ll_origin, lon_array);
        }

      }
    }
    catch (Exception e) {
      // Any exception stops the remaining writes and fails the conversion.
      logger.error("Can't write sounder data: ", e);
      throw new McAreaException("Can't write sounder data: " + e);
    }
  }

  /* 
   * Write the AREA navigation/calibration variables to file.
   */
  @Override
  public void writeNavAndCalVars() {

    String[] imcArray = new String[]
                 {"AAAA", "BBBB", "I001", "W001", "S002",
                  "N000", "XXXX", "YYYY", "ZZZZ"};

    // The map entry must be an Integer; a missing entry throws on unboxing.
    int satNum = (Integer) afr.adMap.get("satellite_number");

    // OK, lots of casts and conversions happen here

    // write out scan status
    nh.writeVariableData("scan_status", navArray[2]);

    // IMC id and flag
    int flag = 1;
    // Scan status bit 0x0100 set gives an IMC flag of 0.
    if ((navArray[2] & 0x0100) != 0)  flag = 0;

    // write imc flag
    nh.writeVariableData("imc_flag",  (byte) flag);

    // quick hack to get the right name
    if (flag == 1 && satNum <= 16) {
      // Satellite numbers 8 to 16 map onto imcArray (8 -> index 0, 16 -> index 8); lower numbers
      // fall outside the array.
      nh.writeVariableData("imc_id",  imcArray[satNum-8]);
    }
    else {
      // Four blanks keep the id the same width as the named ids.
      nh.writeVariableData("imc_id",  "    ");
    }

    // yaw flip flag
    flag = 0;
    // Yaw flip comes from bit 0x10000 of navArray[3].
    if ((navArray[3] & 0x10000) != 0)  flag = 1;
    nh.writeVariableData("yaw_flip_flag",  (byte) flag);

    // earth location constants
    nh.writeVariableData("reference_longitude",   navArray[5]/10000000.0f);
    // Navigation words are integers scaled by 10^7, e.g. 10000000 becomes 1.0.
    nh.writeVariableData("reference_distance",    navArray[6]/10000000.0f);
    nh.writeVariableData("reference_latitude",    navArray[7]/10000000.0f); 

    // orbit and attitude info
    nh.writeVariableData("reference_orbit_yaw",       navArray[8]/10000000.0f);
    nh.writeVariableData("reference_attitude_roll",   navArray[9]/10000000.0f);
    nh.writeVariableData("reference_attitude_pitch",  navArray[10]/10000000.0f);
    nh.writeVariableData("reference_attitude_yaw",    navArray[11]/10000000.0f);

    // spacecraft location time
    nh.writeVariableData("imc_enable_time", navArray[14]/100.0f);

    // Spacecraft comp roll, pitch, and yaw

    nh.writeVariableData("spacecraft_comp_roll",  navArray[15]/100.0f);
    // These words are scaled by 100, e.g. 250 becomes 2.5.
    nh.writeVariableData("spacecraft_comp_pitch", navArray[16]/100.0f);
    nh.writeVariableData("spacecraft_comp_yaw",   navArray[17]/100.0f);

    // N/S and E/W cycles and increments
    nh.writeVariableData("east_west_cycles",
                                 (short) navArray[380]);

    // Source words are 379 N/S cycles, 380 E/W cycles, 381 N/S increments and 382 E/W increments;
    // the short cast keeps the low 16 bits.
    nh.writeVariableData("east_west_increments",
                                 (short) navArray[382]);
    nh.writeVariableData("north_south_cycles",
                                 (short) navArray[379]);
    nh.writeVariableData("north_south_increments",
                                 (short) navArray[381]);
                                 
  // Constants derived from the navigation values above, usable for
  // generating lat/lon and grid maps

  float Lop = (navArray[5]/10000000.0F*(float)(180.0F/Math.PI)); // Longitude of Orbit Projection
  // The scaled value is converted from radians to degrees, e.g. -13089969 gives -1.3089969 rad,
  // about -75.0 degrees.
  float Lap = (navArray[7]/10000000.0F*(float)(180.0F/Math.PI)); // Latitude of Attitude Projection
  // The scale shrinks with coarser resolution: elemRes_area 2 halves it.
  float dx = 12904.294F/(float)elemRes_area; // East-West scale
  float dy = 12861.027F/(float)lineRes_area; // North-South scale
  nh.writeVariableData("Lop", Lop);
  nh.writeVariableData("Lap", Lap);
  nh.writeVariableData("dx", dx);
  nh.writeVariableData("dy", dy);
  
  // Subpoint line/element
  float[][] SP = new float[2][1]; // Subpoint
  float[][] SPlatlon = new float[2][1]; // Subpoint lat/lon
  
  SPlatlon[0][0] = Lap;
  SPlatlon[1][0] = Lop;
  
  // SPlatlon holds lat in [0][0] and lon in [1][0]; SP comes back with element in [0][0] and line
  // in [1][0].
  SP = nav.toLinEle(SPlatlon);
  
  // This turns an area-relative position into an absolute one, e.g. element 100 at resolution 4
  // starting at 1000 gives 1400.
  float Xp = (SP[0][0]*elemRes_area)+startElement_area; // Column offset of nadir (subpoint)
  float Yp = (SP[1][0]*lineRes_area)+startLine_area; // Line offset of nadir (subpoint)
  // The short cast drops the fraction and keeps the low 16 bits.
  nh.writeVariableData("Xp", (short) Xp);
  nh.writeVariableData("Yp", (short) Yp);
  
  float orientation = 0.0F; // The angle between the North counting downward and the scan line orientation.
  nh.writeVariableData("orientation", orientation);
  
  // geo-rectification parameters
  float Nr = 6.6166F;
  nh.writeVariableData("Nr",Nr);
  // Rx = (2*asin(1/Nr)/dx)F, Lop and dx both in degrees so no need for conversion
  float Rx = (float) (2*Math.asin(1/(double)Nr)/dx);
  // With Nr 6.6166 the numerator 2*asin(1/Nr) is about 0.3034.
  float Ry = (float) (2*Math.asin(1/(double)Nr)/dy);
  nh.writeVariableData("Rx",Rx);
  nh.writeVariableData("Ry",Ry);
  
    /*
     * Build and write out the Orbit and Attitude array to the NetCDF file.
     */
    
    // constructor produces a 1D array of size 336
    int navIndex=5;
    logger.info(" Writing O&A data... size of nav = " + navArray.length);
    // The three loops below fill slots 4..335; slots 0..3 keep their initial 0.
    Array orbitAttitude = new ArrayDouble.D1(336);
    Index orbitAttitudeIndex = orbitAttitude.getIndex();
    int origin[] = new int[2]; // for writing out the orbital parameters
    origin[0] = 0; origin[1] = 0;
	double data;
    
    int i = 0;
    for (i=4; i<116; i++) {
      if (navIndex == 12) {        
        // The int is sign-extended to long, so after rotation its bits form the high word and the
        // low word is all zeros or all ones; the result is then read as raw double bits.
        data = Double.longBitsToDouble(Long.rotateLeft(navArray[navIndex], 32));
        navIndex++;
      }
      else if (navIndex == 13) {
        // Words 13 and 65 are copied unscaled.
        data = (double)navArray[navIndex++];
      }
      else if (navIndex == 65) {
        data = (double) navArray[navIndex++];
	  }
      
	  else if ((navIndex == 14) || (navIndex == 61) || (navIndex == 63)) {
	    data =(double) navArray[navIndex++] / 100.0;
	  }
	  else {
        data = (double) navArray[navIndex++] / 10000000.0; 
      }
      orbitAttitude.setDouble(orbitAttitudeIndex.set(i), data);
      
    }
    
    // navArray 117..128 are skipped; this block maps words 129..238 into slots 116..225.
    navIndex=129;	
    for (i=116; i<226; i++) {
          
      // Offsets 1 and 56 of each block are scaled by 100; the third block repeats this as 258 and
      // 313.
      if ((navIndex == 130) || (navIndex == 185)){
        data = (double) navArray[navIndex++] / 100.0;  
      }
      else {
        data = (double) navArray[navIndex++] / 10000000.0;              
      }
      
      orbitAttitude.setDouble(orbitAttitudeIndex.set(i), data);
    }
    
    navIndex=257;
    for (i=226; i<336; i++) {
      if ((navIndex == 258) || (navIndex == 313)) {
        data = (double)navArray[navIndex++] / 100.0;
      }
      else {
        data = (double)navArray[navIndex++]/10000000.0;
      }
      orbitAttitude.setDouble(orbitAttitudeIndex.set(i), data);
    }
    
    
    try {
      // A failure here is only logged, and the calibration write still runs.
      nh.writeArrayData("orbitAttitude", origin, orbitAttitude);
    }
    catch (Exception e) {
      logger.error(" * can't write O&A" + e);
    }
    
    /*
     * Build and write out the bias and gain array to the NetCDF file.
     * This is only valid for IR sensor data.
     */
      
    float[] biasarray = new float[18];
    float[] gainarray = new float[18];
    Array scalingBias      = new ArrayFloat.D2(numBands, numLines_nc);
    Array scalingGain      = new ArrayFloat.D2(numBands, numLines_nc);
    Index scalingBiasIndex = scalingBias.getIndex();
    Index scalingGainIndex = scalingGain.getIndex();
    int   origin2[] = new int[2]; // for writing out scaling parameters
    
    origin2[0] = 0; origin2[1] = 0;

    // write out the cal data
    logger.info(" Writing cal bias/gain data... size of cal = " + cal.length);
    // if need be, swap the data
    if (ConversionUtility.GouldToNative(cal[13]) < 1.0) {
      logger.info(" Swapping cal bytes");
      ConversionUtility.swap(cal, 0, cal.length-1);
    }

    // Eighteen bands: bias is in cal[13..30] and gain in cal[31..48], so numBands must be at least
    // 18.
    for (i=0; i<18; i++) {
      biasarray[i] = (float) ConversionUtility.GouldToNative(cal[13+i]);
      gainarray[i] = (float) ConversionUtility.GouldToNative(cal[31+i]);


      for (int j=0; j<numLines_nc; j++) {
        // Every line of a band gets that band's single bias and gain.
        scalingBias.setFloat(scalingBiasIndex.set(i,j), biasarray[i]);
        scalingGain.setFloat(scalingGainIndex.set(i,j), gainarray[i]);
      }

      try {
        // Each pass rewrites both full arrays; only the write after the last band holds all 18
        // rows.
        nh.writeArrayData("scalingBias", origin2, scalingBias);
        nh.writeArrayData("scalingGain", origin2, scalingGain);
      }
      catch (Exception e) {
        logger.info(" * can't write scaling bias/gain " + e);
      }
		
    }
  }

  /**
   * Write some of the ancillary information variables to file.
   */
  @Override
  public void writeStandardVars() {

    nh.writeVariableData("reference_time", (double) imageTime);
    nh.writeVariableData("ny", numLines_nc);
    nh.writeVariableData("nx", numElements_nc);
    nh.writeVariableData("start_line", startLine_area);
    nh.writeVariableData("start_element", startElement_area);

    // End is inclusive: start 100 with 50 lines gives 149.
    int endLine = startLine_area+numLines_area-1;
    int endElement = startElement_area+numElements_area-1;

    nh.writeVariableData("end_line", endLine);
    nh.writeVariableData("end_element", endElement);

  }
}
