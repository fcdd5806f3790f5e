package lorvitra.bars;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;

class HoughMouseMotion extends MouseMotionAdapter {

  private final int[][] houghSpace;
  private final JDialog houghWind;
  private final char directionChar;
  private final int x;
  private final int y;
  private final int rQuant;
  private final Debarrer debarrer;

  HoughMouseMotion(Debarrer debarrer, int[][] houghSpace, JDialog houghWind, char directionChar,
      int x, int y, int rQuant) {
    this.debarrer = debarrer;
    this.houghSpace = houghSpace;
    this.houghWind = houghWind;
    this.directionChar = directionChar;
    this.x = x;
    this.y = y;
    this.rQuant = rQuant;
  }

  public void mouseMoved(MouseEvent e) {
    // mouse position, scaled by factor 2, gives the (r, t) cell of the Hough space
    int r = e.getX() / 2;
    int t = e.getY() / 2;
    // Rows are indexed by t and columns by r; a mouse position beyond the array is ignored.
    if (t >= houghSpace.length || r >= houghSpace[t].length)
      return;
    int hough = houghSpace[t][r];
    // The title shows r scaled back by rQuant, e.g. mouse x=10 gives r=5, shown as 20 when rQuant
    // is 4.
    houghWind.setTitle(directionChar + "(" + x + "," + y + ") " + r * rQuant + "," + t + ","
        + hough);
  }
}
