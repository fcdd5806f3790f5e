/*
 * Masks barcode areas out of scan lines. doRow and doColumn overwrite the caller's intensity array
 * in place with 255 wherever the line crosses a BarCode polygon from the shared list.
 * edgeIntersects tests an Edge's scan rectangles against the same polygons.
 */
package lorvitra.bars;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

class ImageMask {
  private ArrayList barCodes;

  ImageMask(ArrayList barCodes) {
    this.barCodes = barCodes;
  }

  /**
   * Barcodes whose bounding rectangle misses this row are skipped. Otherwise the two scans find
   * the first and last columns inside the polygon, and cells from the first up to, but not
   * including, the last are set. Example: x=10, width=15, inside columns 12..20 fill 12..19. With
   * no inside column, column ends at 25 and fill at 9, so nothing is written.
   */
  void doRow(int row, int[] pixelIntensity) {
    for (int codeIndex = 0; codeIndex < barCodes.size(); codeIndex++) {
      BarCode barCode = (BarCode)barCodes.get(codeIndex);
      Rectangle bounds = barCode.getBoundingRect();
      if (row >= bounds.y && row < bounds.y + bounds.height) {
        Polygon polygon = barCode.getPoly();
        int column;
        for (column = bounds.x; column < bounds.x + bounds.width &&
        !polygon.contains(column, row); column++) {
        }
        int fill;
        for (fill = bounds.x + bounds.width - 1; fill >= bounds.x &&
        !polygon.contains(fill, row); fill--) {
        }
        for (; column < fill; pixelIntensity[column++] = 255) {
        }
      }
    }
  }

  /**
   * Works like doRow along a column, scanning rows from the top and bottom of the bounding
   * rectangle.
   */
  void doColumn(int column, int[] pixelIntensity) {
    for (int codeIndex = 0; codeIndex < barCodes.size(); codeIndex++) {
      BarCode barCode = (BarCode)barCodes.get(codeIndex);
      Rectangle bounds = barCode.getBoundingRect();
      if (column >= bounds.x && column < bounds.x + bounds.width) {
        Polygon polygon = barCode.getPoly();
        int row;
        for (row = bounds.y; row < bounds.y + bounds.height &&
        !polygon.contains(column, row); row++) {
        }
        int end;
        for (end = bounds.y + bounds.height - 1; end >= bounds.y &&
        !polygon.contains(column, end); end--) {
        }
        for (; row < end; pixelIntensity[row++] = 255) {
        }
      }
    }
  }

  /**
   * An empty barcode list or empty scan list gives false.
   */
  boolean edgeIntersects(Edge edge) {
    for (int codeIndex = 0; codeIndex < barCodes.size(); codeIndex++) {
      BarCode barCode = (BarCode)barCodes.get(codeIndex);
      Polygon poly = barCode.getPoly();
      ArrayList scanList = edge.getScanList();
      Iterator iterator = scanList.iterator();
      while (iterator.hasNext()) {
        if (poly.intersects( (Rectangle)iterator.next())) {
          return true;
        }
      }
    }
    return false;
  }
}
