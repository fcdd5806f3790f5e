/*
 * Reads gray intensities straight from a buffer of 3 bytes per pixel stored blue, green, red, and
 * averages the three. offset and scanlineStride from IntenseAbstract turn image coordinates into
 * array indices. The row and column methods fill and return shared buffers that the next call
 * overwrites.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

final class Intense3ByteBgr extends IntenseAbstract {
  private final byte[] byteImageData;

  Intense3ByteBgr(BufferedImage image) {
    super(image);
    byteImageData = ( (DataBufferByte)image.getRaster().getDataBuffer()).
        getData();
  }

  /**
   * x+x+x is 3x bytes into the row. Java bytes are signed, so 256 is added to negatives: bytes
   * 0x10, 0x20, 0xF0 give 16, 32, 240 and intensity 288/3 = 96.
   */
  public final int getIntensity(int x, int y) {
    int index = offset+y*scanlineStride+x+x+x;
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
    int index = offset+x+x+x;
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
