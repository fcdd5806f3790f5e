/*
 * Puts the point (x, y) fixed at construction and the angle row under the mouse into a dialog's
 * title as the mouse moves.
 */
package lorvitra.bars;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;

class AnglesMouseMotion extends MouseMotionAdapter {
  private final JDialog anglesWind;
  private final int x;
  private final int y;
  private final Debarrer debarrer;

  AnglesMouseMotion(Debarrer debarrer, JDialog anglesWind, int x, int y) {
    this.debarrer = debarrer;
    this.anglesWind = anglesWind;
    this.x = x;
    this.y = y;
  }

  public void mouseMoved(MouseEvent e) {
    // Each row is two pixels tall, so integer division turns a mouse y of 37 into t = 18.
    int t = e.getY() / 2;
    anglesWind.setTitle("Angles (" + x + "," + y + ") " + t);
  }
}
