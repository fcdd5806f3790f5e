/*
 * Reads intensities from an image holding one palette index per byte. The constructor averages the
 * color model's red, green and blue for every index 0 to 255 into a table. Each read turns the
 * unsigned byte into an index into that table.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;

final class IntenseByteIndexed extends IntenseAbstract {
  private final byte[] byteImageData;
  private final int[] intense;

  IntenseByteIndexed(BufferedImage image) {
    super(image);
    byteImageData = ( (DataBufferByte)image.getRaster().getDataBuffer()).
        getData();
    intense = new int[256];
    ColorModel colorModel = image.getColorModel();
    for (int i = 0; i < 256; i++) {
      intense[i] = (colorModel.getBlue(i)+colorModel.getGreen(i)+colorModel.
                    getRed(i))/3;
    }
  }

  public final int getIntensity(int x, int y) {
    int index = byteImageData[offset+y*scanlineStride+x];
    // The sign fix keeps the index within 0..255: 0x80 reads as -128 and maps to entry 128.
    if (index < 0) {
      index += 256;
    }
    return intense[index];
  }

  public int[] getRowIntensities(int y) {
    int width = getWidth();
    int i1 = offset+y*scanlineStride;
    for (int x=0; x < width; ++x) {
      int index = byteImageData[i1++];
      if (index < 0) {
        index += 256;
      }
      rowIntensities[x] = intense[index];
    }
    return rowIntensities;
  }

  public int[] getColumnIntensities(int x) {
    int height = getHeight();
    int i1 = offset+x;
    for (int y=0; y < height; ++y) {
      int index = byteImageData[i1];
      if (index < 0) {
        index += 256;
      }
      columnIntensities[y] = intense[index];
      i1 += scanlineStride;
    }
    return columnIntensities;
  }
}
