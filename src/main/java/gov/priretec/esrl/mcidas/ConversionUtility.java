package gov.priretec.esrl.mcidas;

/**
* ConversionUtility - some useful equations for unit conversions,
* floating point conversions, etc. 
* 
*/
public class ConversionUtility {

 /**
  * Given the latitude and longitude of two points, calculate the distance
  * between them.
  * 
  * @param srcLat latitude of src point
  * @param srcLon longitude of src point
  * @param destLat latitude of dest point
  * @param destLon longitude of dest point
  *
  * @return the distance between the src and dest point
  */
 public static float LatLonToDistance(float srcLat, float srcLon, float destLat, float destLon) {

  double theta;
  float distance;
  float EARTHRAD = 6371.0f;
  // This is pi/180; the result is in kilometres because EARTHRAD is.
  float DEGTORAD = 1.74532925e-2f;

  double x1, y1, x2, y2, z1, z2;
  double w;

   double latSrcRad   = (double) srcLat*DEGTORAD;
   double lonSrcRad   = (double) srcLon*DEGTORAD;

   double latDestRad  = (double) destLat*DEGTORAD;
   double lonDestRad  = (double) destLon*DEGTORAD;

   // Each point becomes a unit vector; the chord between them gives the central angle.
   x1 = Math.cos(latSrcRad) * Math.cos(lonSrcRad);
   x2 = Math.cos(latDestRad) * Math.cos(lonDestRad);

   y1 = Math.cos(latSrcRad) * Math.sin(lonSrcRad);
   y2 = Math.cos(latDestRad) * Math.sin(lonDestRad);

   z1 = Math.sin(latSrcRad);
   z2 = Math.sin(latDestRad);

   double dx = x2 - x1;
   double dy = y2 - y1;
   double dz = z2 - z1;

   theta = Math.sqrt(dx * dx + dy * dy + dz * dz);
   theta = theta / 2.0;

   // The angle is 2*asin(chord/2), e.g. antipodal points give chord 2 and angle pi, about 20015
   // km.
   w = Math.asin(theta) * 2.0;

   distance = (float) (EARTHRAD * w);

  return distance;
 }

 /**
  * Given an eqn of the form DD MM SS, return the value in decimal degrees
  * DD.DDDDDD
  * 
  * @param latlon value in latlon DD MM SS i.e -112 03 43
  *    
  * @return latlon value in decimal form
  */
 public static float FloatLatLon(int latlon) {

  float ll, ldegrees, lminutes, lseconds, sign;
  int   itemp;

  // The sign is split off so that division and modulo act on a positive value.
  if (latlon < 0) {
    itemp = -latlon;
    sign = -1.0f;
  }
  else {
    itemp = latlon;
    sign = 1.0f;
  }

  // Integer division runs before the float assignment: -1120343 gives 112, 3 and 43, about
  // -112.0619.
  ldegrees  = itemp/10000;
  lminutes  = (itemp/100) % 100;
  lseconds  = itemp % 100;
  ll        = ldegrees + lminutes/60.f + lseconds/3600.f;

  ll = ll * sign;

  return ll;
 }

/**
 * Converts a word in "Gould" format into native Java floating
 * point format.
 * 
 * @param argWord word in Gould format from a McIDAS AREA file
 * @return number in Java format
 */
public static double GouldToNative(int argWord) {

	int    l;
	int    leastSignif;
	float  mantissa;
	int    mid;
	int    mostSignif;
	int    sign;
	double result;

	// The mantissa bytes come from the word before the sign handling, so negation affects only the
	// exponent.
	mostSignif  = argWord & 255;
	mid         = argWord >> 8 & 255;
	leastSignif = argWord >> 16 & 255;
	sign        = 1;

	if ((argWord & 0x80000000) != 0) {

	   sign    = -1;
	   argWord = -argWord;
	}

	// The exponent is bits 24..30.
	l = (argWord & 0x7f000000) >> 24;

	// A zero exponent is treated as 64, giving mantissa/16^6.
	if (l == 0) l = 64;

	mantissa = Math.abs(mostSignif + mid * 256 + leastSignif * 65536);

	// For example, exponent 65 with mantissa 0x100000 gives 1048576/16^5 = 1.0.
	result   = mantissa / Math.pow(16.0f,(70 - l));
	result   = result * sign;

	return result;
  }

  /**
   * Swap bytes in an integer array between two offsets
   * 
   * @param  arr   integer array
   * @param  start start offset
   * @param  end   end offset
   *
   */
  public static void swap(int [] arr, int start, int end) {

    // The end index is inclusive; callers pass length-1.
    for (int i = start; i <= end; i++) {

        int word = arr[i];

        // reverse the byte order of the word
        arr[i] = word << 24 | (word & 0xFF00) <<8 | 
                              (word >>> 8) & 0xFF00 | (word >>> 24);
    }
  }

}
