package lorvitra.bars;

import java.awt.image.BufferedImage;

/**
 * Reader for image types without a dedicated reader. Each pixel goes through getRGB, so it is
 * slower than its siblings but reads any layout.
 */
final class IntenseDefault extends IntenseAbstract {
  private final BufferedImage image;

  IntenseDefault(BufferedImage image) {
    super(image);
    this.image = image;
  }

  /**
   * getRGB gives default-model ARGB for any layout; this is the mean of red, green and blue, 0 to
   * 255, with alpha dropped.
   */
  public final int getIntensity(int x, int y) {
    int pixel = image.getRGB(x, y);
    return
        ( ( (pixel & 0x00ff0000) >> 16) +  // Red
        ( (pixel & 0x0000ff00) >> 8) +    // Green
        (pixel & 0x000000ff)) / 3;        // Blue
  }
}
