/*
 * Common base for the intensity readers. The constructor derives the row stride and an index
 * offset from the raster and sample model, and allocates one row buffer and one column buffer. The
 * default row and column methods fill those buffers pixel by pixel through getIntensity, and
 * subclasses with direct array access replace them with faster loops.
 */
package lorvitra.bars;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;

abstract class IntenseAbstract implements BarImageable {
  protected final int scanlineStride;
  protected final int xTranslate;
  protected final int yTranslate;
  protected final int offset;

  /**
   * Allocated once and returned by every row or column call, so a caller that needs the contents
   * must copy them before the next call.
   */
  protected int[] columnIntensities;
  protected int[] rowIntensities;

  private BufferedImage img;

  IntenseAbstract(BufferedImage img) {
    this.img = img;
    Raster raster = img.getRaster();
    xTranslate = raster.getSampleModelTranslateX();
    yTranslate = raster.getSampleModelTranslateY();
    SampleModel sampleModel = img.getSampleModel();
    if (sampleModel instanceof SinglePixelPackedSampleModel) {
      scanlineStride = ( (SinglePixelPackedSampleModel)sampleModel).
          getScanlineStride();
    }
    else if (sampleModel instanceof ComponentSampleModel) {
      scanlineStride = ( (ComponentSampleModel)sampleModel).getScanlineStride();
    }
    else if (sampleModel instanceof MultiPixelPackedSampleModel) {
      scanlineStride = ( (MultiPixelPackedSampleModel)sampleModel).
          getScanlineStride();
    }
    else {
      scanlineStride = 0;
    }
    int bytesPerPixel = 1;
    int imgType = img.getType();
    if (imgType == BufferedImage.TYPE_4BYTE_ABGR_PRE ||
        imgType == BufferedImage.TYPE_4BYTE_ABGR) {
      bytesPerPixel = 4;
    }
    else if (imgType == BufferedImage.TYPE_3BYTE_BGR) {
      bytesPerPixel = 3;
    }
    // Removes the raster's sample model translation so image coordinates index the data array
    // directly. Example: translateY=-2, stride 100, translateX=-3 and 3 bytes per pixel give
    // offset 200+9=209.
    offset = -yTranslate*scanlineStride-xTranslate*bytesPerPixel;
    columnIntensities = new int[getHeight()];
    rowIntensities = new int[getWidth()];
  }

  public int getWidth() {
    return img.getWidth();
  }

  public int getHeight() {
    return img.getHeight();
  }

  public int[] getRowIntensities(int y) {
    int width = getWidth();
    for (int x=0; x < width; ++x) {
      rowIntensities[x] = getIntensity(x, y);
    }
    return rowIntensities;
  }

  public int[] getColumnIntensities(int x) {
    int height = getHeight();
    for (int y=0; y < height; ++y) {
      columnIntensities[y] = getIntensity(x, y);
    }
    return columnIntensities;
  }
}
