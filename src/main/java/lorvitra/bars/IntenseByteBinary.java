/*
 * Reads intensities from packed images with few bits per pixel. Each pixel value is fetched
 * through the sample model and looked up in a table of palette gray levels built once.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;

final class IntenseByteBinary extends IntenseAbstract {
  private final int[] intense;
  private final DataBuffer dataBuffer;
  private final SampleModel sampleModel;
  private final byte[] grabber;

  IntenseByteBinary(BufferedImage image) {
    super(image);
    dataBuffer = image.getRaster().getDataBuffer();
    ColorModel colorModel = image.getColorModel();
    int bitSize = colorModel.getPixelSize();
    int colors = 2;
    // Computes 2 to the power bitSize, the count of possible pixel values: a 1-bit image gives 2
    // entries, a 4-bit image 16.
    for (int i = 1; i < bitSize; i++) {
      colors *= 2;
    }

    intense = new int[colors];
    for (int i = 0; i < colors; i++) {
      intense[i] = (colorModel.getBlue(i) + colorModel.getGreen(i) +
                    colorModel.getRed(i)) / 3;
    }
    sampleModel = image.getSampleModel();
    grabber = new byte[1];
  }

  public final int getIntensity(int x, int y) {
    // Subtracting the translation turns raster coordinates into sample model coordinates, and the
    // one-byte grabber is reused for every pixel.
    sampleModel.getDataElements(x-xTranslate, y-yTranslate, grabber, dataBuffer);
    int index = grabber[0];
    if (index < 0) {
      index += 256;
    }
    return intense[index];
  }
}
