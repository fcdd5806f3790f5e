/*
 * Reads intensities from a gray buffer of one byte per pixel, where the unsigned byte value is the
 * intensity itself, using the base class offset and stride.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

final class IntenseByteGray extends IntenseAbstract{
  private final byte[] byteImageData;

  IntenseByteGray(BufferedImage image) {
    super(image);
    byteImageData = ((DataBufferByte) image.getRaster().getDataBuffer()).
        getData();
  }

  public final int getIntensity(int x, int y) {
    int intens = byteImageData[offset+y*scanlineStride+x];
    // Bytes are signed, so 0xC8 reads as -56 and becomes 200.
    if (intens < 0) {
      intens += 256;
    }
    return intens;
  }

  public int[] getRowIntensities(int y) {
    int width = getWidth();
    int index = offset+y*scanlineStride;
    for (int x=0; x < width; ++x) {
      int intens = byteImageData[index++];
      if (intens < 0) {
        intens += 256;
      }
      rowIntensities[x] = intens;
    }
    return rowIntensities;
  }

  public int[] getColumnIntensities(int x) {
    int height = getHeight();
    int index = offset+x;
    for (int y=0; y < height; ++y) {
      int pxl = byteImageData[index];
      if (pxl < 0) {
        pxl += 256;
      }
      columnIntensities[y] = pxl;
      // One stride step moves down one row in the same column.
      index += scanlineStride;
    }
    return columnIntensities;
  }
}
