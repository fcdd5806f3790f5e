/*
 * Reads intensities from an image of one int per pixel by averaging its red, green and blue bytes.
 * The masks drop any bits above 23, and indices count whole ints, one per pixel.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

final class IntenseIntRgb extends IntenseAbstract {
  private final int[] intImageData;

  IntenseIntRgb(BufferedImage image) {
    super(image);
    intImageData = ( (DataBufferInt)image.getRaster().getDataBuffer()).
        getData();
  }

  public final int getIntensity(int x, int y) {
    int pixel = intImageData[offset+y*scanlineStride+x];
    // Example: 0x00FF8000 gives 255 + 128 + 0 = 383 and intensity 127.
    return
        ( ( (pixel & 0x00ff0000) >> 16) +  // Red
        ( (pixel & 0x0000ff00) >> 8) +    // Green
        (pixel & 0x000000ff)) / 3;        // Blue
  }

  public int[] getRowIntensities(int y) {
    int width = getWidth();
    int i1 = offset+y*scanlineStride;
    for (int x=0; x < width; ++x) {
      int pixel = intImageData[i1++];
      rowIntensities[x] =
          ( ( (pixel & 0x00ff0000) >> 16) + // Red
          ( (pixel & 0x0000ff00) >> 8) + // Green
          (pixel & 0x000000ff)) / 3; // Blue
    }
    return rowIntensities;
  }

  public int[] getColumnIntensities(int x) {
    int height = getHeight();
    int i1 = offset+x;
    for (int y=0; y < height; ++y) {
      int pixel = intImageData[i1];
      columnIntensities[y] =
          ( ( (pixel & 0x00ff0000) >> 16) + // Red
          ( (pixel & 0x0000ff00) >> 8) + // Green
          (pixel & 0x000000ff)) / 3; // Blue
      i1 += scanlineStride;
    }
    return columnIntensities;
  }
}
