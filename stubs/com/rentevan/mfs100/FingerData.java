/*
 * Stand-in for the scanner vendor's native SDK: one finger as StartCapture returns it.
 */
package com.rentevan.mfs100;

public class FingerData {
    /** 0-100, from the contrast of the captured image. */
    public int quality;
    /** The captured image as an 8-bit grayscale BMP file (1078-byte header, then the pixel rows). */
    public byte[] bmpImage;
}
