package lorvitra.bars;

/**
 * A source of pixel intensities that a <code>BarReader</code> reads bar codes from. Intensities
 * run from 0 (dark) to 255 (light). The arrays returned for a row or a column may be reused by
 * the next call.
 */
public interface BarImageable {
  int getWidth();

  int getHeight();

  int getIntensity(int x, int y);

  /**
   * Copy a returned array before the next call if it must be kept.
   */
  int[] getRowIntensities(int y);

  int[] getColumnIntensities(int x);
}
