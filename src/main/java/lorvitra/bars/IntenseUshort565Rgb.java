/*
 * Reads intensities from 16-bit pixels laid out, from the low end, as 5 bits blue, 6 bits green
 * and 5 bits red. Tables of 32, 64 and 32 entries are built from the color model, and their values
 * are averaged per pixel.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;

final class IntenseUshort565Rgb extends IntenseAbstract {
  private final short[] shortImageData;
  private final int[] red;
  private final int[] green;
  private final int[] blue;

  IntenseUshort565Rgb(BufferedImage image) {
    super(image);
    shortImageData = ( (DataBufferUShort)image.getRaster().getDataBuffer()).
        getData();
    red = new int[32];
    green = new int[64];
    blue = new int[32];
    DirectColorModel dcm = (DirectColorModel)image.getColorModel();
    for (int i = 0; i < 32; i++) {
      blue[i] = dcm.getBlue(i);
      red[i] = dcm.getRed(i << 11); // Mult 2048
    }
    // Green has six bits, so its table needs 64 entries and its own loop.
    for (int i = 0; i < 64; i++) {
      green[i] = dcm.getGreen(i << 5); // Mult 32
    }
  }

  public final int getIntensity(int x, int y) {
    int pixel = shortImageData[offset+y*scanlineStride+x];
    // Reads the short as unsigned. The loops below skip this step because the masks after each
    // shift pick the same bits either way.
    if (pixel < 0) {
      pixel += 65536;
    }
    int ix = blue[pixel & 0x001f];
    pixel >>= 5;
    ix += green[pixel & 0x003f];
    // Green used six bits, so the shift to red is 6 in all. Example: 0xF800 selects red[31].
    pixel >>= 6;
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
      int g1 = green[pixel & 0x003f];
      pixel >>= 6;
      int r1 = red[pixel & 0x001f];
      rowIntensities[x] = (r1 + g1 + b1) / 3;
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
      int g1 = green[pixel & 0x003f];
      pixel >>= 6;
      int r1 = red[pixel & 0x001f];
      columnIntensities[y] = (r1 + g1 + b1) / 3;
      i1 += scanlineStride;
    }
    return columnIntensities;
  }
}
