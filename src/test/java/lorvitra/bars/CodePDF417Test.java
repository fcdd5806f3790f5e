package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Pdf417;

class CodePDF417Test {
  /**
   * readEast is on by default, so these options read all four turns.
   */
  static final String[] ALL = {"codePDF417", "readSouth", "readWest", "readNorth"};
  // Latches to lower, mixed, alpha and punctuation, shifts to alpha and punctuation
  static final String TEXT = "Hello World! lower UPPER 123 #$%&* mixed; end. <[{}]>?";

  static Pdf417 pdf(int ecc) {
    Pdf417 p = new Pdf417();
    p.setPreferredEccLevel(ecc);
    return p;
  }

  /** Whites out data codewords {row, column, ...} of a symbol drawn by Images.draw (rows 3 modules high). */
  static BufferedImage blot(BufferedImage img, int module, int... at) {
    for (int i = 0; i < at.length; i += 2)
      Images.paint(img, (12 + 34 + at[i + 1] * 17) * module, (6 + at[i] * 3) * module, 17 * module, 3 * module, false);
    return img;
  }

  @Test
  void readsPdf417() {
    assertEquals(List.of("10 " + TEXT), Images.read(Images.draw(new Pdf417(), TEXT, 2, 0), ALL));
  }

  @Test
  void readsCompactionModes() {
    String digits = "123456789012345678901234567890";
    // Numeric compaction, module 3, turned 90 degrees.
    assertEquals(List.of("10 " + digits), Images.read(Images.draw(new Pdf417(), digits, 3, 90), ALL));
    // 901 with one byte a codeword, 924 with six bytes in five codewords, 913 shifting one byte
    String bytes = "déjà vu, éèêëìí; Hello é World";
    assertEquals(List.of("10 " + bytes), Images.read(Images.draw(new Pdf417(), bytes, 2, 180), ALL));
    CodePDF417 code = new CodePDF417(null, 1);
    // 901 ending in five single bytes; numeric needs its leading 1; macro codewords are not read
    assertEquals("é crè", code.makeString(new String(new char[] {901, 233, 32, 99, 114, 232})));
    assertNull(code.makeString(new String(new char[] {902, 5})));
    assertNull(code.makeString(new String(new char[] {928, 1})));
  }

  @Test
  void correctsErrors() {
    // Level 2 (8 check codewords) mends 2 blotted codewords but not 5
    BufferedImage img = blot(Images.draw(pdf(2), TEXT, 2, 0), 2, 1, 0, 4, 2);
    // Turned 270 degrees, the code is read in a direction other than east.
    assertEquals(List.of("10 " + TEXT), Images.read(Images.rotate(img, 270), ALL));
    img = blot(Images.draw(pdf(2), TEXT, 2, 0), 2, 1, 0, 4, 2, 6, 1, 8, 0, 10, 2);
    assertEquals(List.of(), Images.read(img, ALL));
    // Level 5 (64 check codewords) mends a whole data column
    Pdf417 p = pdf(5);
    img = Images.draw(p, "Hello", 3, 0);
    // This blots data column 1 on every row, as many codewords as there are rows.
    for (int r = 0; r < p.getRows(); r++) blot(img, 3, r, 1);
    assertEquals(List.of("10 Hello"), Images.read(Images.rotate(img, 90), ALL));
  }

  @Test
  void rowIndicatorsInferTheirColumnCountOnATilt() {
    // edges v = 0.75 z and v = 0.75 z + 120 lie 96 apart; a column 20 along v is 16 across them
    Edge edge = new Edge(90, 0, new Rectangle(), true, 0, 17, 128);
    RowIndicator left = new RowIndicator(null, edge, 7, 1, 0, 0.75, 0, 20, 1, 0, null);
    assertTrue(left.matches(new RowIndicator(null, edge, 7, 2, 0, 0.75, 120, -20, 1, 57.6, null)));
    assertEquals(5, left.getNumbColsData());
  }

  @Test
  void readsWithoutStopPattern() {
    // A truncated symbol has no right row indicator and no stop pattern: the end comes from the columns
    assertEquals(List.of("10 " + TEXT), Images.read(Images.draw(new Pdf417(Pdf417.Mode.TRUNCATED), TEXT, 3, 270), ALL));
  }
}
