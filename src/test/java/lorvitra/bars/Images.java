/*
 * Builds barcode test images and reads them through BarReader as callers do. A test draws a
 * symbol, may rotate it or paint over part of it, then calls read, which turns option words into
 * ReadOptions and formats each result as one string.
 */
package lorvitra.bars;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.HumanReadableLocation;
import uk.org.okapibarcode.backend.Pdf417;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.output.Java2DRenderer;

/** Draws test images with okapibarcode and reads them the way a caller does. */
final class Images {
  private Images() {}

  /** Draws symbol with content at module size, with a quiet zone, turned by degrees (0, 90, 180, 270). */
  static BufferedImage draw(Symbol symbol, String content, int module, int degrees) {
    // Leaves out human-readable text so the image holds only bars and quiet zone.
    symbol.setHumanReadableLocation(HumanReadableLocation.NONE);
    symbol.setQuietZoneHorizontal(12);
    symbol.setQuietZoneVertical(6);
    // Bar height is set only for linear symbols, leaving DataMatrix and PDF417 at their own sizes.
    if (!(symbol instanceof DataMatrix) && !(symbol instanceof Pdf417)) symbol.setBarHeight(40);
    symbol.setContent(content);
    BufferedImage img = new BufferedImage(symbol.getWidth() * module, symbol.getHeight() * module,
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    new Java2DRenderer(g, module, uk.org.okapibarcode.graphics.Color.WHITE,
        uk.org.okapibarcode.graphics.Color.BLACK).render(symbol);
    g.dispose();
    return rotate(img, degrees);
  }

  static BufferedImage rotate(BufferedImage img, int degrees) {
    if (degrees == 0) return img;
    int w = img.getWidth(), h = img.getHeight();
    boolean quarter = degrees == 90 || degrees == 270;
    BufferedImage r = new BufferedImage(quarter ? h : w, quarter ? w : h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = r.createGraphics();
    AffineTransform t = new AffineTransform();
    // Rotating about the centres of both images keeps the symbol in frame: a 200 by 100 image
    // turned 90 degrees fills a new 100 by 200 one.
    t.translate(r.getWidth() / 2.0, r.getHeight() / 2.0);
    t.rotate(Math.toRadians(degrees));
    t.translate(-w / 2.0, -h / 2.0);
    g.drawImage(img, t, null);
    g.dispose();
    return r;
  }

  /** Paints a white or black rectangle over part of an image. */
  static BufferedImage paint(BufferedImage img, int x, int y, int w, int h, boolean black) {
    Graphics2D g = img.createGraphics();
    g.setColor(black ? Color.BLACK : Color.WHITE);
    g.fillRect(x, y, w, h);
    g.dispose();
    return img;
  }

  /** Options from words: a public boolean field to switch on, or NAME=VALUE (field, else xOptions). */
  static ReadOptions options(String... words) {
    ReadOptions o = new ReadOptions();
    try {
      for (String word : words) {
        // A bare word switches a field on, so its value defaults to true.
        String name = word, value = "true";
        int eq = word.indexOf('=');
        if (eq >= 0) {
          name = word.substring(0, eq);
          value = word.substring(eq + 1);
        }
        java.lang.reflect.Field f;
        try {
          f = ReadOptions.class.getField(name);
        } catch (NoSuchFieldException e) {
          // Names with no public field go into xOptions, which is created only when first needed
          // and otherwise stays null.
          if (o.xOptions == null) o.xOptions = new Properties();
          o.xOptions.setProperty(name, value);
          continue;
        }
        // Int fields get a parsed integer; any other field is set as a boolean, which is true only
        // for a case-insensitive true.
        if (f.getType() == int.class) f.setInt(o, Integer.parseInt(value));
        else f.setBoolean(o, Boolean.parseBoolean(value));
      }
    } catch (IllegalAccessException e) {
      // getField returns only public fields, so an access failure here fails the test outright.
      throw new AssertionError(e);
    }
    return o;
  }

  /** Reads img and returns one "symbology text" entry per bar code, with " +supplement" where read. */
  static List<String> read(BufferedImage img, String... words) {
    List<String> found = new ArrayList<>();
    for (BarCode bar : new BarReader(img).readBars(options(words))) {
      // Each entry is the symbology number, a space and the decoded text, for example 6
      // 9780201379624.
      String s = bar.getSymbologyInt() + " " + bar.getString();
      if (bar.getSupplemental() != null) s += " +" + bar.getSupplemental().getString();
      found.add(s);
    }
    return found;
  }
}
