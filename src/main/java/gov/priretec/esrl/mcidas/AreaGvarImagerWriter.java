package gov.priretec.esrl.mcidas;

import edu.wisc.ssec.mcidas.AreaFileException;

import ucar.ma2.Array;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.Index;

/**
 * Writes GVAR imager data. Only band index 0 of area_data is read, and each netCDF line is written
 * separately.
 */
public class AreaGvarImagerWriter extends AreaDataWriter {

  /**
   * Sets up a writer for a mcidas GVAR imager area file and the netCDF file handled by nh
   *
   * @param afr an AreaFileReader 
   * @param nh an initialized  NetCDFHandler
   * @throws AreaFileException
   *
   */
  public AreaGvarImagerWriter(AreaFileReader afr, NetCDFHandler nh)
    throws AreaFileException
  {
    super(afr, nh);
  }

  /**
   * Writes the image data, and lat/lon if present, line by line
   *
   */

  public void writeData () throws McAreaException {

    int [] start     = new int[2];
    // Only row 0 is ever filled. It is reused for every output line.
    ArrayInt.D2 image_data = new ArrayInt.D2(1, numElements_nc);

    int [] start2    = new int[2];

    float [][] imageCoords = new float[2][1];
    float [][] earthCoords = new float[2][1];

    // One row of lat/lon, reused and overwritten for each line.
    Array latArray = new ArrayFloat.D2(1, numElements_nc);
    Array lonArray = new ArrayFloat.D2(1, numElements_nc);
    Index latIndex = latArray.getIndex();
    Index lonIndex = lonArray.getIndex();

    // resample? (not currently in use)
    // resampleFactor is number of pix per AREA file pix 
    int resampleFactor = 0;

    // offsets in Area file pixels (determined below)
    int lineOffset = 0;
    int elemOffset = 0;

    // for 2-byte data, shift bits
    int shift = 5;
    
    // if no start line was set, use the GVAR default for this satellite
    if (startLine_nc == 0) {
      int satnum = (Integer)afr.adMap.get("satellite_number");
      satnum -= 8;                // starts at GOES-8
      startLine_nc    = startLine_gvar[satnum];
      startElement_nc = startElement_gvar[satnum];
      logger.info("Using starting coords for GOES-"+(satnum+8));
      logger.info("Starting line_nc/el_nc " + startLine_nc + "  " + startElement_nc);
    }

    if (startLine_nc != 0) {
      // Offset in area pixels. For example, netCDF start 1200, area start 1000, area resolution 4
      // gives 50.
      lineOffset = Math.round((float)(startLine_nc - startLine_area) / lineRes_area);
    }

    if (startElement_nc != 0) {
      elemOffset = Math.round((float)(startElement_nc - startElement_area) / elemRes_area);
    }

    // if the line resolution of netCDF is different from area file, do something!
    // must be a thinning factor

    if (lineRes_nc != lineRes_area) {
      // Integer division. An nc resolution of 8 over an area resolution of 2 gives step 4. A finer
      // nc resolution gives 0, which is reset to 1 below.
      lineStep = (lineRes_nc / lineRes_area);
    }
    if (elemRes_nc != elemRes_area) {
      elemStep = (elemRes_nc / elemRes_area);
    }

    if (lineStep == 0) lineStep = 1;
    if (elemStep == 0) elemStep = 1;

    // Starts one step early so that the first increment lands exactly on lineOffset.
    int lineCursor = lineOffset - lineStep;

    int p;

    logger.info ("in AreaGvarImageWriter: line,elemRes_nc  " + lineRes_nc + "  "+elemRes_nc);
    logger.info ("start_line_area, numLines: "+lineOffset+"  "+numLines_nc);
    logger.info ("start_elem_area, numElems: "+elemOffset+"  "+numElements_nc);
    logger.info ("lineStep, elemStep (rel to area): "+lineStep+"  "+elemStep);
    logger.info ("write latlons:  "+haveLatLons);

    try {

      // make big loop over track lines

      for (int line = 0; line < numLines_nc; line++) {

        lineCursor += lineStep;
        int elemCursor;

        // Lines outside the area are written as zeros, with NaN lat/lon.
        if (lineCursor >= 0 && lineCursor < numLines_area) {

          elemCursor = elemOffset - elemStep;

          // AREAnav converts [2][n] float arrays;
          // index 0 of (xxx)Coords is always 0 - only one lat/lon per trip.

          imageCoords[1][0] = (float)lineCursor;

          for (int col = 0; col < numElements_nc; col++) {

            elemCursor += elemStep;
            
            if (elemCursor >= 0 && elemCursor < numElements_area  ) {

              // the image data info is here, not anywhere else
              p = area_data[0][lineCursor][elemCursor];

              if (haveLatLons) {
                imageCoords[0][0] = (float)elemCursor;
                earthCoords = nav.toLatLon(imageCoords);
              }
            }
            else {
              // we are off the edge
              p = 0;

              // NaN marks missing lat/lon
              earthCoords[0][0] = Float.NaN;
              earthCoords[1][0] = Float.NaN;
            }

            if (haveLatLons) {
              // Row 0 is latitude and row 1 is longitude, as returned by toLatLon.
              latArray.setFloat(latIndex.set( 0, col), earthCoords[0][0]);
              lonArray.setFloat(lonIndex.set( 0, col), earthCoords[1][0]);
            }

            switch (dataWidth) {
              case 1:
                // The byte cast sign-extends, so samples 128 to 255 are stored as negative values.
                // For example, 200 becomes -56.
                image_data.set (0, col, (byte)p);
                break;
              case 2:
                image_data.set (0, col, (short)(p >> shift));
                break;
              default:
                break;
            }
          } // col loop


        } // if gvar data
        else {
          for (int col = 0; col < numElements_nc; col++) {
            // we are off the edge
            // NaN marks missing lat/lon
            earthCoords[0][0] = Float.NaN;
            earthCoords[1][0] = Float.NaN;

            if (haveLatLons) {
              latArray.setFloat(latIndex.set( 0, col), earthCoords[0][0]);
              lonArray.setFloat(lonIndex.set( 0, col), earthCoords[1][0]);
            }
            image_data.set (0, col, 0);
          }

        } // else

        // write image data
        start[0] = line;
        // Always a whole row, starting at element 0.
        start[1] = 0;

        // at this point, we have a single line of data
        nh.writeArrayData("image", start, image_data);

        // write lat, lon if they exist
        if (haveLatLons) {
          start2[0] = line;
          nh.writeArrayData(latitude, start2, latArray);
          nh.writeArrayData(longitude, start2, lonArray);
        }

      } // line loop

    } catch (Exception e) {
      // Any failure stops the remaining lines and fails the conversion.
      logger.error("Can't write image data: ", e);
      throw new McAreaException("Can't write image data: " + e);
    }

  }

  /**
   * Writes out the data from the navigation and calibration block
   * 
   *
   */

  public void writeNavAndCalVars () {


//##############################################################
//           GVAR navigation info
//##############################################################

    // band names, indexed by band number - 1

    String [] wavelengths = {"vis", "4u ", "wv " , "11u", "12u", "13u"};

    // Indexed by satellite number minus 8. The guard below keeps satnum at most 16, which means
    // index 0 to 8.
    String [] imcIds = {
      "AAAA", "BBBB", "I001", "W001", "S002", "N000",    // GOES-8 thru -13
      "XXXX", "YYYY", "ZZZZ"};                           // GOES-14,15,dataless

    int navIndex;
    int [] start = new int[2];

    // line/element step depends on the band being used

    int satnum = (Integer)afr.adMap.get("satellite_number");
    int band = bands[0];

    // These steps overwrite those written by writeStandardVars if this method runs later. Band 3
    // on satellites below 12 uses one eighth of the line resolution instead of a quarter.
    if (band == 1) {             // band 1
      nh.writeVariableData("line_step",    lineRes_nc);
      nh.writeVariableData("element_step", elemRes_nc);
    }
    else if (band == 3) {        // band 3
      if (satnum < 12) {
        nh.writeVariableData("line_step", lineRes_nc / 8);
      }
      else {
        nh.writeVariableData("line_step", lineRes_nc / 4);
      }
      nh.writeVariableData("element_step", elemRes_nc / 4);
    }
    else {                      // other bands
      nh.writeVariableData("line_step", lineRes_nc / 4);
      nh.writeVariableData("element_step", elemRes_nc / 4);
    }

    // scan status
    nh.writeVariableData("scan_status", navArray[2]);

    // imc flag/ID
    int imc_flag = 1;
    // Bit 8 (value 256) of nav word 2 set means IMC flag 0.
    if ((navArray[2] & 256) != 0) imc_flag=0;

    nh.writeVariableData("imc_flag", (byte)imc_flag);

    if (imc_flag == 1 && satnum <= 16) {
      nh.writeVariableData("imc_id", imcIds[satnum-8]);
    }
    else {
      nh.writeVariableData("imc_id", "    "); 
    }
  
    // yaw flip
    int yaw_flip_flag=0;
    // Bit 16 (value 65536) of nav word 3 sets the yaw flip flag.
    if ((navArray[3] & 65536) != 0) yaw_flip_flag=1; 
    nh.writeVariableData("yaw_flip_flag",(byte)yaw_flip_flag);
 
    // stuff
    nh.writeVariableData("reference_longitude"    , (float)navArray[5] / 1e7f);
    nh.writeVariableData("reference_distance"     , (float)navArray[6] / 1e7f);
    nh.writeVariableData("reference_latitude"     , (float)navArray[7] / 1e7f);
    nh.writeVariableData("reference_orbit_yaw"    , (float)navArray[8] / 1e7f);
    nh.writeVariableData("reference_attitude_roll", (float)navArray[9] / 1e7f);
    nh.writeVariableData("reference_attitude_pitch", (float)navArray[10] / 1e7f);
    nh.writeVariableData("reference_attitude_yaw" , (float)navArray[11] / 1e7f);

    nh.writeVariableData("imc_enable_time"        , (float)navArray[14] / 100.0f);

    // comp positions
    nh.writeVariableData("spacecraft_comp_roll" , (float)navArray[15] / 100.0f);
    nh.writeVariableData("spacecraft_comp_pitch", (float)navArray[16] / 100.0f);
    nh.writeVariableData("spacecraft_comp_yaw"  , (float)navArray[17] / 100.0f);

    // scan times short
    nh.writeVariableData("east_west_cycles"     , (short)navArray[380]);
    nh.writeVariableData("east_west_increments" , (short)navArray[382]);
    nh.writeVariableData("north_south_cycles"   , (short)navArray[379]);
    nh.writeVariableData("north_south_increments", (short)navArray[381]);

    // wavelength
    nh.writeVariableData("wavelength", wavelengths[band-1]);

    // Sub-satellite point lon (rads to degs)
    float    lop = (float)navArray[5] / 1e7f * 57.29577951f;

    // Sub-satellite point lat (rads to degs)
    float    lap = (float)navArray[7] / 1e7f * 57.29577951f;

    nh.writeVariableData("Lop", lop);
    nh.writeVariableData("Lap", lap); 

    // equatorial scale at zero degrees latitude
    float dx =  12904.294f / (float)elemRes_nc;
    float dy =  12861.027f / (float)lineRes_nc;

    nh.writeVariableData("dx", dx);
    nh.writeVariableData("dy", dy);

    // image coordinates from latitude, longitude

    float linLat[][] = new float[2][1];
    float latLon[][] = new float[2][1];

                       linLat[0][0] = lap;
                       linLat[1][0] = lop;

    // Input row 0 is latitude and row 1 is longitude. The result is read back as element in row 0
    // and line in row 1.
    linLat = nav.toLinEle(linLat);

    // Xp, Yp
    float Xp = linLat[0][0] * elemRes_area + startElement_area;
    float Yp = linLat[1][0] * lineRes_area + startLine_area;

    // The short cast drops the fraction.
    nh.writeVariableData("Xp", (short)Xp);
    nh.writeVariableData("Yp", (short)Yp);

    // orientation: assume 0.0
      float orientation =  0.0f;
      nh.writeVariableData("orientation", orientation);

    // Nr
    float Nr =  6.6166f;
    nh.writeVariableData("Nr", Nr);

    // Rx, Ry
    float Rx = (float)(2.0*Math.asin(1/(double)Nr)/dx);
    float Ry = (float)(2.0*Math.asin(1/(double)Nr)/dy);
    nh.writeVariableData("Rx", Rx);
    nh.writeVariableData("Ry", Ry);

//##############################################################
//           Orbit and attitude data
//##############################################################

   Array oa = new ArrayDouble.D1(336);
   Index ia = oa.getIndex();

    start[0] = 0;
    start[1] = 0;

    // most values are scaled by 1e7, a few by 100

    int i;
    double v;

    logger.info(" Writing O&A data... size of nav = "+navArray.length);

    // NAV BLOCK

    for (i = 4, navIndex = 5; i < 116; i++) {
      if (navIndex == 12) {
        // The int word becomes the high 32 bits of the double's bit pattern. The low 32 bits come
        // from its sign extension.
        v = Double.longBitsToDouble(Long.rotateLeft(navArray[navIndex++], 32));
      }
      else if (navIndex == 13) {
        // Words 13 and 65 are copied unscaled. Words 14, 61 and 63 are divided by 100.
        v = (double)navArray[navIndex++];   
      }
      else if (navIndex == 65) {
        v = (double)navArray[navIndex++];  // do nothing right now
      }
      else if (navIndex == 14 || navIndex == 61 || navIndex == 63) {
        v = (double)navArray[navIndex++] / 100.0;
      }
      else {
        v = (double)navArray[navIndex++] / 1e7;
      }
      oa.setDouble(ia.set(i), v);
    }

    // INSTRUMENT CALIBRATION BLOCK

    navIndex = 129;

    for (i = 116; i < 226; i++) {
      if (navIndex == 130 || navIndex == 185) {
        v = (double)navArray[navIndex++] / 100.0;
      }
      else {
        v = (double)navArray[navIndex++] / 1e7;
      }
      oa.setDouble(ia.set(i), v);
    }

    // SPACECRAFT NAV + RESERVED BLOCK

    navIndex = 257;    

    for (i = 226; i < 336; i++) {
      if (navIndex == 258 || navIndex == 313) {
        v = (double)navArray[navIndex++] / 100.0;
      }
      else {
        v = (double)navArray[navIndex++] / 1e7;
      }
      oa.setDouble(ia.set(i), v);
    }


    try {
      nh.writeArrayData("orbitAttitude", start, oa);
    } catch (Exception e) {
      logger.error(" * can't write O&A"+e);
    }

//##############################################################
//           calibration data for scaling/bias
//##############################################################

    // offsets for each band in the scaling table
    // for each band other than 1, the nc[i] are in the order .. 2,3,0,1,1 

    int [] bandOffset = {-99, 2, 3, 0, 1, 1};

    Array scalingBias;
    Array scalingGain;
    Index scalingBiasIndex;
    Index scalingGainIndex;

    scalingBias = new ArrayFloat.D1(numLines_nc);
    scalingGain = new ArrayFloat.D1(numLines_nc);

    scalingBiasIndex = scalingBias.getIndex();
    scalingGainIndex = scalingGain.getIndex();

    start[0] = 0;
    start[1] = 0;

    float bias, gain;

    if (cal != null) {
      logger.info(" Writing cal data... size of cal = "+cal.length);

      // swap unless already swapped
      if (cal[0] > 0) {
        ConversionUtility.swap(cal, 0, cal.length-1);
      }

      if (band == 1) {
        // Band 1 reads bias, gain and radiance-to-albedo from cal words 0, 8 and 24.
        bias = (float)ConversionUtility.GouldToNative(cal[0]);
        gain = (float)ConversionUtility.GouldToNative(cal[8]);
        float ralbedo = (float)ConversionUtility.GouldToNative(cal[24]);
        nh.writeVariableData("radiance_to_albedo", ralbedo);
      }
      else {
        int biasCode = 25 + bandOffset[band-1];
        bias = (float)ConversionUtility.GouldToNative(cal[biasCode]);
        int gainCode = 33 + bandOffset[band-1];
        gain = (float)ConversionUtility.GouldToNative(cal[gainCode]);
      }
      logger.info(" bias is: "+bias);
      logger.info(" gain is: "+gain);

      // The same bias and gain are repeated for every output line.
      for (int i1=0; i1<numLines_nc; i1++) {
        scalingBias.setFloat(scalingBiasIndex.set(i1), bias);
        scalingGain.setFloat(scalingGainIndex.set(i1), gain);
      }
      try {
        nh.writeArrayData("scalingBias", start, scalingBias);
        nh.writeArrayData("scalingGain", start, scalingGain);
      } catch (Exception e) {
        logger.info(" * can't write scaling bias/gain "+e);
      }
    }
    else {
      logger.info(" ** Cal block is missing, so can't write scaling bias/gain");
    }

  }

}
