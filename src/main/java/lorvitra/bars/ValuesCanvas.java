/*
 * A canvas that paints a prepared image at its top-left corner and asks for a width of two pixels
 * per value and a height of 256 pixels.
 */
package lorvitra.bars;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

class ValuesCanvas extends Canvas {

  private final BufferedImage bi;
  private final int[] values;
  private final Debarrer debarrer;

  ValuesCanvas(Debarrer debarrer, BufferedImage bi, int[] values) {
    this.debarrer = debarrer;
    this.bi = bi;
    this.values = values;
  }

  public void paint(Graphics g) {
    g.drawImage(bi, 0, 0, this);
  }

  public Dimension getPreferredSize() {
    // For example, 100 values give 200 by 256; only the array's length is used.
    return new Dimension(2 * values.length, 256);
  }

}
