/*
 * Reads gray intensities from a buffer of 4 bytes per pixel stored alpha, blue, green, red,
 * averaging blue, green and red and ignoring alpha. Indexing, sign correction and the shared row
 * and column buffers work as in the 3-byte reader.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

final class Intense4ByteAbgr extends IntenseAbstract {
  private final byte[] byteImageData;

  Intense4ByteAbgr(BufferedImage image) {
    super(image);
    byteImageData = ( (DataBufferByte)image.getRaster().getDataBuffer()).
        getData();
  }

  public final int getIntensity(int x, int y) {
    // x<<2 is 4x bytes, and the +1 steps over the alpha byte, so x=5 starts 21 bytes past the row
    // start.
    int index = offset+y*scanlineStride+(x<<2)+1;
    int blue = byteImageData[index];
    if (blue < 0) {
      blue += 256;
    }

    int green = byteImageData[index + 1];
    if (green < 0) {
      green += 256;
    }

    int red = byteImageData[index + 2];
    if (red < 0) {
      red += 256;
    }
    return (blue + green + red) / 3;
  }

  public int[] getRowIntensities(int y) {
    int width = getWidth();
    int index = offset+y*scanlineStride;
    for (int x=0; x < width; ++x) {
      // Skips the alpha byte, so after the three reads below, index sits on the next pixel's
      // alpha.
      ++index;
      int blue = byteImageData[index++];
      if (blue < 0) {
        blue += 256;
      }

      int green = byteImageData[index++];
      if (green < 0) {
        green += 256;
      }

      int red = byteImageData[index++];
      if (red < 0) {
        red += 256;
      }
      rowIntensities[x] = (blue + green + red) / 3;
    }
    return rowIntensities;
  }

  public int[] getColumnIntensities(int x) {
    int height = getHeight();
    int index = offset+(x<<2)+1;
    for (int y=0; y < height; ++y) {
      int blue = byteImageData[index];
      if (blue < 0) {
        blue += 256;
      }

      int green = byteImageData[index+1];
      if (green < 0) {
        green += 256;
      }

      int red = byteImageData[index+2];
      if (red < 0) {
        red += 256;
      }
      columnIntensities[y] = (blue + green + red) / 3;
      index += scanlineStride;
    }
    return columnIntensities;
  }
}
