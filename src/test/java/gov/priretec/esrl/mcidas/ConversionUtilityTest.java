package gov.priretec.esrl.mcidas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversionUtilityTest {

  @Test
  public void convertsGouldFloatsSwapsWordsAndDegrees() {
    // 1.0: exponent 65, mantissa 0x100000
    assertEquals(1.0, ConversionUtility.GouldToNative(0x41100000), 0.0);
    // the sign from the top bit and the exponent from the negated word (65); the mantissa
    // from the word as given
    assertEquals(-15.0, ConversionUtility.GouldToNative(0xBEF00000), 0.0);
    // a zero exponent counts as 64
    assertEquals(0.0625, ConversionUtility.GouldToNative(0x00100000), 0.0);

    int[] words = {0x01020304, 0xA1B2C3D4, 7};
    ConversionUtility.swap(words, 0, 1);
    assertArrayEquals(new int[] {0x04030201, 0xD4C3B2A1, 7}, words);

    assertEquals(-112.06194, ConversionUtility.FloatLatLon(-1120343), 1e-4);
    assertEquals(45.5, ConversionUtility.FloatLatLon(453000), 1e-4);

    // a quarter of the earth's circumference, and half of it
    assertEquals(10007.5, ConversionUtility.LatLonToDistance(0f, 0f, 0f, 90f), 0.5);
    assertEquals(20015.1, ConversionUtility.LatLonToDistance(40f, -105f, -40f, 75f), 0.5);
  }
}
