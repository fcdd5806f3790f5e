/*
 * Tests of the general reader: each symbol is drawn with okapibarcode or painted by hand, then
 * read through Images.read, which takes option words and returns one string per code found, its
 * number and text as in "3 READER". Checks cover read directions, scan spacing, short quiet zones,
 * faint second codes, every image type, images that are not buffered, refused options, the debug
 * log and how speckles are joined into runs.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import javax.swing.JTextArea;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.output.Java2DRenderer;

class BarReaderTest {
  /**
   * What the Code 39 symbol drawn by code39() reads as.
   */
  private static final List<String> READ = List.of("3 READER");

  /**
   * Draws content at two pixels a module in paper and ink colours, two modules of vertical quiet
   * zone; quietZone is counted in modules.
   */
  private static BufferedImage code39(String content, int quietZone, int barHeight, int paper, int ink) {
    Code3Of9 s = new Code3Of9();
    s.setHumanReadableLocation(HumanReadableLocation.NONE);
    s.setQuietZoneHorizontal(quietZone);
    s.setQuietZoneVertical(2);
    s.setBarHeight(barHeight);
    s.setContent(content);
    // a black frame four pixels wide, so a short quiet zone is all the light there is
    BufferedImage img = new BufferedImage(s.getWidth() * 2 + 8, s.getHeight() * 2, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.BLACK);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    // Moves the drawing in from the left edge of the black fill, so the dark frame meets the quiet
    // zone on both sides.
    g.translate(4, 0);
    new Java2DRenderer(g, 2, new uk.org.okapibarcode.graphics.Color(paper),
        new uk.org.okapibarcode.graphics.Color(ink)).render(s);
    return img;
  }

  /**
   * A plain black-on-white READER with a quiet zone of 10 modules and bars 40 modules high.
   */
  private static BufferedImage code39() {
    return code39("READER", 10, 40, 0xFFFFFF, 0);
  }

  /**
   * Draws img into target, so the pixels end up in target's type and layout.
   */
  private static BufferedImage into(BufferedImage img, BufferedImage target) {
    target.createGraphics().drawImage(img, 0, 0, null);
    return target;
  }

  @Test
  void readsEachDirectionAlone() {
    // For turn 90 * i only directions[i] is switched on, with readEast off, so each reads its own
    // turn alone.
    String[] directions = {"readEast", "readSouth", "readWest", "readNorth"};
    for (int i = 0; i < 4; i++)
      assertEquals(READ, Images.read(Images.rotate(code39(), 90 * i), "code39", "readEast=false", directions[i]));
    // With default options a symbol turned 90 degrees gives no code.
    assertEquals(List.of(), Images.read(Images.rotate(code39(), 90), "code39"));
  }

  @Test
  void scanIntervalReachesShortBars() {
    // Bars 3 modules high are 6 pixels at this scale, which the default scan spacing misses.
    BufferedImage low = code39("READER", 10, 3, 0xFFFFFF, 0);
    assertEquals(List.of(), Images.read(low, "code39"));
    assertEquals(READ, Images.read(low, "code39", "scanInterval=1"));
  }

  @Test
  void colourImageRescansWithTheFoundCodesMasked() {
    // The faint code is mid-grey bars on light grey, drawn below the first one.
    BufferedImage first = code39(), faint = code39("FAINT", 10, 40, 0xF0F0F0, 0xB4B4B4);
    BufferedImage both = new BufferedImage(first.getWidth(), first.getHeight() + faint.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = both.createGraphics();
    g.drawImage(first, 0, 0, null);
    g.drawImage(faint, 0, first.getHeight(), null);
    assertEquals(READ, Images.read(both, "code39"));
    // The faint code is only reported when two codes are sought, and it comes after READER.
    assertEquals(List.of("3 READER", "3 FAINT"), Images.read(both, "code39", "scanBarsToRead=2"));
  }

  @Test
  void quietZonePropertiesAcceptShortQuietZones() {
    // Two modules of quiet zone are 4 light pixels before the black frame, too few for the default
    // check.
    BufferedImage narrow = code39("QUIET", 2, 40, 0xFFFFFF, 0);
    assertEquals(List.of(), Images.read(narrow, "code39"));
    assertEquals(List.of("3 QUIET"), Images.read(narrow, "code39", "smallQuietZone=true"));
    assertEquals(List.of("3 QUIET"), Images.read(narrow, "code39", "tinyQuietZone=true"));
  }

  @Test
  void readsEveryImageType() {
    int[] types = {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_BGR, BufferedImage.TYPE_INT_ARGB,
        BufferedImage.TYPE_INT_ARGB_PRE, BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR,
        BufferedImage.TYPE_4BYTE_ABGR_PRE, BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_USHORT_555_RGB,
        BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY, BufferedImage.TYPE_BYTE_BINARY,
        BufferedImage.TYPE_BYTE_INDEXED};
    BufferedImage img = code39();
    int w = img.getWidth(), h = img.getHeight();
    // The message names the failing type constant.
    for (int type : types)
      assertEquals(READ, Images.read(into(img, new BufferedImage(w, h, type)), "code39"), "type " + type);
    // 16 bits a sample is a custom type, read by IntenseDefault
    ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
        ComponentColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
    // A 16-bit-a-sample sRGB raster fits no predefined type.
    BufferedImage custom = into(img, new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null));
    assertEquals(BufferedImage.TYPE_CUSTOM, custom.getType());
    assertEquals(READ, Images.read(custom, "code39"));
  }

  @Test
  void readsImagesThatAreNotBuffered() {
    BufferedImage img = code39();
    // An image built from a producer is not a BufferedImage, so BarReader must take its pixels
    // another way.
    Image produced = Toolkit.getDefaultToolkit().createImage(img.getSource());
    BarCode[] bars = new BarReader(produced).readBars(Images.options("code39"));
    assertEquals("READER", bars[0].getString());
    // A hand-made BarImageable: intensity is the low byte of each RGB pixel, with rows and columns
    // built from it.
    BarImageable own = new BarImageable() {
      public int getWidth() {return img.getWidth();}
      public int getHeight() {return img.getHeight();}
      public int getIntensity(int x, int y) {return img.getRGB(x, y) & 0xFF;}
      public int[] getRowIntensities(int y) {
        int[] row = new int[getWidth()];
        for (int x = 0; x < row.length; x++) row[x] = getIntensity(x, y);
        return row;
      }
      public int[] getColumnIntensities(int x) {
        int[] column = new int[getHeight()];
        for (int y = 0; y < column.length; y++) column[y] = getIntensity(x, y);
        return column;
      }
    };
    assertEquals("READER", new BarReader(own).readBars(Images.options("code39"))[0].getString());
  }

  @Test
  void refusesBadOptions() {
    BarReader reader = new BarReader(code39());
    // No symbology word, no read direction left, or a scan interval below 1 each throw before any
    // reading.
    assertEquals("No symbology specified.",
        assertThrows(IllegalArgumentException.class, () -> reader.readBars(Images.options())).getMessage());
    assertEquals("No read direction specified.", assertThrows(IllegalArgumentException.class,
        () -> reader.readBars(Images.options("code39", "readEast=false"))).getMessage());
    assertEquals("ReadOptions.scanInterval out of allowed range (>=1).", assertThrows(IllegalArgumentException.class,
        () -> reader.readBars(Images.options("code39", "scanInterval=0"))).getMessage());
  }

  @Test
  void debugLogGoesToTheTextArea() {
    JTextArea ta = new JTextArea();
    // The debug switch is a map holding the text area under "ta" and Boolean.TRUE under "on".
    HashMap map = new HashMap();
    map.put("ta", ta);
    map.put("on", Boolean.TRUE);
    ReadOptions options = Images.options("code39");
    options.reserved = map;
    assertEquals("READER", new BarReader(code39()).readBars(options)[0].getString());
    // the voted encodation: guard 39, R=27 E=14 A=10 D=13 E R, guard
    assertTrue(ta.getText().contains("\t39\t27\t14\t10\t13\t14\t27\t39   scans = "), ta.getText());
    // A StringBuffer as reserved must not stop the read.
    options.reserved = new StringBuffer();
    assertEquals("READER", new BarReader(code39()).readBars(options)[0].getString());
    new Debarrer(new StringBuffer()).drawCross(new Point(1, 1)); // draws nothing while off
  }

  @Test
  void speckleJoinsTheRunAroundIt() {
    // one light pixel inside a dark run on the scanned row: light 5, dark 10, light 5
    BufferedImage img = Images.paint(new BufferedImage(20, 3, BufferedImage.TYPE_INT_RGB), 0, 0, 20, 3, false);
    // Dark from x 5 to 14 on all three rows, with one white pixel at x 9 on the scanned row 1.
    Images.paint(img, 5, 0, 10, 3, true).setRGB(9, 1, 0xFFFFFF);
    int[] runs = new int[8];
    // Reads row 1 from x 0 to 19; the result is 4.
    assertEquals(4, new BarReader(img).getBarWidths(0, 1, 19, 1, runs, 128, 128));
    // The lone light pixel at x 9 does not split the run: light 5, dark 10, light 5, ending in 0.
    assertArrayEquals(new int[] {0, 5, 10, 5, 0}, Arrays.copyOf(runs, 5));
  }
}
