package gov.priretec.esrl.mcidas;

import edu.wisc.ssec.mcidas.AreaFileException;

import ucar.ma2.Array;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.Index;

/**
* AreaImageWriter - class to create and write a NetCDF file equivalent
* of a McIDAS AREA file.
* 
*/
public class AreaImageWriter extends AreaDataWriter {

  /**
   * Constructs a new AreaImageWriter given AreaFileReader objects and
   * a NetCDFHandler.
   * 
   * @param afr - AreaFileReader object(s) related to the McIDAS AREA file
   * @param nh - NetCDFHandler related to new file
   * 
   * @throws AreaFileException
   */
  public AreaImageWriter(AreaFileReader afr, NetCDFHandler nh)
                 throws AreaFileException {

    super(afr, nh);
  }

  /**
   * Write the image, lat and lon data to the NetCDF file.
   */
  @Override
  public void writeData() throws McAreaException {

    // rearrange and write rows
    int[] origin = new int[2];
    // This buffer holds one output line and is refilled before each write.
    ArrayInt.D2 image  = new ArrayInt.D2(1, numElements_nc);

    // for lat/lons separate array
    int[]   ll_origin    = new int[2];
    ll_origin[0] = 0;
    ll_origin[1] = 0;

    float[][] pix_line   = new float[2][1];
    float[][] lat_lon    = new float[2][1];

    Array lat_array   = new ArrayFloat.D2(1, numElements_nc);
    Array lon_array   = new ArrayFloat.D2(1, numElements_nc);

    Index lat_index = lat_array.getIndex();
    Index lon_index = lon_array.getIndex();

    // Shift is 0, so the shifts below leave pixel values unchanged.
    int shift = 0;

    // handle the case where the image start line and/or start elem is
    // greater than the dir block values (determine a line/elem offset).

    int lineDiff = 0;
    int elemDiff = 0;

    // A start of 0 means no offset; otherwise the offset is in area pixels, e.g. (1200-1000)/4 =
    // 50.
    if (startLine_nc != 0) 
    lineDiff = Math.round((float) (startLine_nc-startLine_area)/lineRes_area);

    if (startElement_nc != 0) 
    elemDiff = Math.round((float) (startElement_nc-startElement_area)/elemRes_area);

    // Check if the image resolution was sent in -- if not, then the
    // lstep and estep values were already set by the reader.
 
    if (lineRes_nc != lineRes_area)
      lineStep = lineRes_nc/lineRes_area;

    // Integer ratio, e.g. 8/4 = 2; a finer requested resolution such as 2/4 truncates to 0.
    if (elemRes_nc != elemRes_area)
      elemStep = elemRes_nc/elemRes_area;

    // A zero step would repeat one area line or column, so it is forced to 1.
    if (lineStep == 0) lineStep = 1;
    if (elemStep == 0) elemStep = 1;

    // if the line starts at lineDiff (and not 0)
    int lArea = lineDiff-lineStep;

    logger.info("start_line_area, numLines: "+lineDiff+"  "+numLines_nc);
    logger.info("start_elem_area, numElems: "+elemDiff+"  "+numElements_nc);
    logger.info("lineStep, elemStep (rel to area): "+lineStep+"  "+elemStep);
    logger.info("write latlons:  "+haveLatLons);

    try {
      // For each image line

      for (int line = 0; line < numLines_nc; line++) {

        // The first pass gives lArea = lineDiff, then lineDiff+k*lineStep, e.g. 50, 52, 54 for
        // step 2.
        lArea += lineStep;

        // if the line is outside the AREA dimensions, fill lat/lon and 
        // image with missing values

        if (lArea < 0 || lArea >= numLines_area) {

          // Lines outside the area become zero pixels and NaN lat/lon.
          for (int e = 0; e < numElements_nc; e++) {

            lat_lon[0][0] = Float.NaN;
            lat_lon[1][0] = Float.NaN;

            if (haveLatLons) {
              lat_array.setFloat( lat_index.set(0,e), lat_lon[0][0]);
              lon_array.setFloat( lon_index.set(0,e), lat_lon[1][0]);
            }

            if (dataWidth == 1)
              image.set(0, e, (byte) 0);
            else if (dataWidth == 2)
              image.set(0, e, (short) 0);
              else if (dataWidth == 4)
                  image.set(0, e, 0);
          }

        }
        else {

          // for each image/line pixel

          int ee = elemDiff-elemStep;
          // Starting one step back makes the first ee equal elemDiff.
          int pixel = 0;

          pix_line[1][0] = lArea;
          
          for (int e = 0; e < numElements_nc; e++) {

            ee+=elemStep;
            if (ee >= 0 && ee < numElements_area) {
              pixel = area_data[0][lArea][ee];
              if (haveLatLons) {
                pix_line[0][0] = ee;
                lat_lon = nav.toLatLon(pix_line);
              }
            }
            else {
              // Columns outside the area get pixel 0 and NaN lat/lon.
              pixel = 0;
              lat_lon[0][0] = Float.NaN;
              lat_lon[1][0] = Float.NaN;
            }

            if (haveLatLons) {
              lat_array.setFloat( lat_index.set(0,e), lat_lon[0][0]);
              lon_array.setFloat( lon_index.set(0,e), lat_lon[1][0]);
            }

            if (dataWidth == 1) {
              // Bytes are signed, so a count of 200 is stored as -56.
              image.set(0, e, (byte) pixel);
            }
            else if (dataWidth == 2) { 
              image.set(0, e, (short) (pixel >> shift));
            }
            else if (dataWidth == 4) {
              image.set(0, e, pixel >> shift);
            }
          }
        }

        // write out the image line to the NetCDF file

        origin[0] = line;
        origin[1] = 0;
        // Each buffer is written at row "line", column 0.
        nh.writeArrayData("image", origin, image);

        if (haveLatLons) {
          ll_origin[0] = line;
          nh.writeArrayData(latitude,  ll_origin, lat_array);
          nh.writeArrayData(longitude, ll_origin, lon_array);
        }
      }

    }
    catch (Exception e) {
      // Any exception stops the remaining lines and fails the conversion.
      logger.error("Can't write image data: ", e);
      throw new McAreaException("Can't write image data: " + e);
    }
  }

  /*
   * Write the AREA navigation/calibration variables to file.
   * Not valid for basic images.
   */
  @Override
  public void writeNavAndCalVars() {
    // Plain images carry no navigation or calibration variables, so this only logs.
    logger.info("No Nav and Cal vars written for this image"); 
  }

}
