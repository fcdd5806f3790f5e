package lorvitra.bars;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;

class CornerMouseMotion extends MouseMotionAdapter {

  private final int[][] cornerSpace;
  private final Rectangle rect;
  private final JDialog cornerWind;
  private final Debarrer debarrer;

  CornerMouseMotion(Debarrer debarrer, int[][] cornerSpace, Rectangle rect, JDialog cornerWind) {
    this.debarrer = debarrer;
    this.cornerSpace = cornerSpace;
    this.rect = rect;
    this.cornerWind = cornerWind;
  }

  public void mouseMoved(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    // Look up with canvas coordinates before they are shifted by the rectangle origin; the
    // histogram drawn beside the corner space has no value.
    if (x >= cornerSpace.length || y >= cornerSpace[0].length)
      return;
    int val = cornerSpace[x][y];

    // Shift to the rectangle's position so the title shows full-image coordinates.
    x += rect.x;
    y += rect.y;

    cornerWind.setTitle("(" + x + "," + y + ") " + val);
  }
}
