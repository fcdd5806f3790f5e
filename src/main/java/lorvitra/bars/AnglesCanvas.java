/*
 * A canvas that paints a prepared image at its top-left corner and asks for a width of 256 pixels
 * and a height of two pixels per angle entry.
 */
package lorvitra.bars;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

class AnglesCanvas extends Canvas {

  private final BufferedImage bi;
  private final int[] angles;
  private final Debarrer debarrer;

  AnglesCanvas(Debarrer debarrer, BufferedImage bi, int[] angles) {
    this.debarrer = debarrer;
    this.bi = bi;
    this.angles = angles;
  }

  public void paint(Graphics g) {
    g.drawImage(bi, 0, 0, this);
  }

  public Dimension getPreferredSize() {
    // For example, 90 angles give 256 by 180; only the array's length is used.
    return new Dimension(256, 2 * angles.length);
  }
}
