/*
 * Reads intensities from a 16-bit gray buffer, reducing each unsigned sample to 0..255 by keeping
 * its high byte.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

final class IntenseUshortGray extends IntenseAbstract{
  private final short[] shortImageData;

  IntenseUshortGray(BufferedImage image) {
    super(image);
    shortImageData = ( (DataBufferUShort)image.getRaster().getDataBuffer()).
        getData();
  }

  public final int getIntensity(int x, int y) {
    int intens = shortImageData[offset+y*scanlineStride+x];
    // Shorts are signed: 0xFFFF reads as -1, becomes 65535 and shifts to 255, while 0x1234 gives
    // 0x12 = 18.
    if (intens < 0) {
      intens += 65536;
    }
    return intens >> 8;
  }

  public int[] getRowIntensities(int y) {
    int width = getWidth();
    int i1 = offset+y*scanlineStride;
    for (int x=0; x < width; ++x) {
      int intens = shortImageData[i1++];
      if (intens < 0) {
        intens += 65536;
      }
      rowIntensities[x] = intens >> 8;
    }
    return rowIntensities;
  }

  public int[] getColumnIntensities(int x) {
    int height = getHeight();
    int i1 = offset+x;
    for (int y=0; y < height; ++y) {
      int pxl = shortImageData[i1];
      if (pxl < 0) {
        pxl += 65536;
      }
      columnIntensities[y] = pxl >> 8;
      i1 += scanlineStride;
    }
    return columnIntensities;
  }
}
