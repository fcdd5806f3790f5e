/*
 * Renders a two-dimensional count array as a thresholded grey image and draws a second prepared
 * image to its right. Each repaint reads the slider's current value as the cutoff, rewrites every
 * pixel of the shared buffer image, and then draws both images.
 */
package lorvitra.bars;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JSlider;

class HistogramCanvas extends Canvas {

  private final JSlider slider;
  private final int[][] cornerSpace;
  /**
   * Painting divides by this value, so it must be nonzero.
   */
  private final int theMax;
  private final BufferedImage bi;
  private final BufferedImage biHisto;
  private final Debarrer debarrer;

  HistogramCanvas(Debarrer debarrer, JSlider slider, int[][] cornerSpace, int theMax,
      BufferedImage bi, BufferedImage biHisto) {
    this.debarrer = debarrer;
    this.slider = slider;
    this.cornerSpace = cornerSpace;
    this.theMax = theMax;
    this.bi = bi;
    this.biHisto = biHisto;
  }

  public void paint(Graphics g) {
    int val = slider.getValue();
    for (int y = 0; y < cornerSpace[0].length; y++) {
      for (int x = 0; x < cornerSpace.length; x++) {
        // scale to 0..255 relative to the maximum
        int intense = (cornerSpace[x][y] * 255) / theMax;
        // Cells scaled below the slider value turn black; count 30 with theMax 60 scales to 127
        // and shows only while the slider is at most 127.
        if (intense >= val) {
          // grey image (blue+256*green+256*256*red)
          intense = intense * (256 * 256) + intense * 256 + intense;
        }
        else {
          intense = 0;
        }
        // The buffer image must be at least as wide and tall as cornerSpace, or setRGB throws.
        bi.setRGB(x, y, intense);
      }
    }
    g.drawImage(bi, 0, 0, this);
    // The histogram starts 10 pixels to the right of the buffer image.
    g.drawImage(biHisto, bi.getWidth() + 10, 0, this);
  }

  public Dimension getPreferredSize() {
    return new Dimension(cornerSpace.length, cornerSpace[0].length);
  }

}
