/*
 * Puts the angle and maximum fixed at construction, plus the r column under the mouse, into a
 * dialog's title as the mouse moves.
 */
package lorvitra.bars;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;

class HistoMouseMotion extends MouseMotionAdapter {

  private final JDialog histoWind;
  private final int angle;
  private final int max;
  private final Debarrer debarrer;

  HistoMouseMotion(Debarrer debarrer, JDialog histoWind, int angle, int max) {
    this.debarrer = debarrer;
    this.histoWind = histoWind;
    this.angle = angle;
    this.max = max;
  }

  public void mouseMoved(MouseEvent e) {
    // Each column is two pixels wide, so integer division turns a mouse x of 41 into r = 20.
    int r = e.getX() / 2;
    histoWind.setTitle("angle=" + angle + "   max=" + max + "   r=" + r);
  }
}
