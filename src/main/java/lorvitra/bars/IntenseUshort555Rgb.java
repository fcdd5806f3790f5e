/*
 * Reads intensities from 16-bit pixels holding three 5-bit fields: blue lowest, then green, then
 * red. The constructor builds three 32-entry tables from the color model, and each read looks up
 * the three fields and averages them.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;

final class IntenseUshort555Rgb extends IntenseAbstract {
  private final short[] shortImageData;
  private final int[] red;
  private final int[] green;
  private final int[] blue;

  IntenseUshort555Rgb(BufferedImage image) {
    super(image);
    shortImageData = ( (DataBufferUShort)image.getRaster().getDataBuffer()).
        getData();
    red = new int[32];
    green = new int[32];
    blue = new int[32];
    DirectColorModel dcm = (DirectColorModel)image.getColorModel();
    // Each entry asks the color model for a pixel with only that field set at its bit position, so
    // the scaling to 0..255 comes from the color model.
    for (int i = 0; i < 32; i++) {
      blue[i] = dcm.getBlue(i);
      green[i] = dcm.getGreen(i << 5); // Mult 32
      red[i] = dcm.getRed(i << 10); // Mult 1024
    }
  }

  public final int getIntensity(int x, int y) {
    int pixel = shortImageData[offset+y*scanlineStride+x];
    // The 0x1f masks keep five bits, so a negative short yields the same fields. Example: 0x7C00
    // selects red[31] with zero blue and green.
    int ix = blue[pixel & 0x001f];
    pixel >>= 5;
    ix += green[pixel & 0x001f];
    pixel >>= 5;
    ix += red[pixel & 0x001f];
    return ix / 3;
  }

  public int[] getRowIntensities(int y) {
    int width = getWidth();
    int i1 = offset+y*scanlineStride;
    for (int x=0; x < width; ++x) {
      int pixel = shortImageData[i1++];
      int b1 = blue[pixel & 0x001f];
      pixel >>= 5;
      int g1 = green[pixel & 0x001f];
      pixel >>= 5;
      int r1 = red[pixel & 0x001f];
      rowIntensities[x] = (r1 + g1 + b1)/3;
    }
    return rowIntensities;
  }

  public int[] getColumnIntensities(int x) {
    int height = getHeight();
    int i1 = offset+x;
    for (int y=0; y < height; ++y) {
      int pixel = shortImageData[i1];
      int b1 = blue[pixel & 0x001f];
      pixel >>= 5;
      int g1 = green[pixel & 0x001f];
      pixel >>= 5;
      int r1 = red[pixel & 0x001f];
      columnIntensities[y] = (r1 + g1 + b1)/3;
      i1 += scanlineStride;
    }
    return columnIntensities;
  }
}
