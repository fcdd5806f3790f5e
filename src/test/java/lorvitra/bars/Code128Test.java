package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Symbol;

class Code128Test {
  private static BufferedImage draw(String content, int module, int degrees) {
    return Images.draw(new uk.org.okapibarcode.backend.Code128(), content, module, degrees);
  }

  @Test
  void readsCode128() {
    // set B; set C; B, CODE C, CODE B; set A with a control character
    for (String text : new String[] {"Hello 128!", "12345678901234", "AB12345678cd", "AB\tCD"})
      for (int module = 2; module <= 3; module++)
        for (int degrees = 0; degrees < 360; degrees += 90)
          assertEquals(List.of("2 " + text), Images.read(draw(text, module, degrees),
              "code128", "readSouth", "readWest", "readNorth"), text + " " + module + " " + degrees);
  }

  @Test
  void switchesSetsAndReadsFunctionCharacters() {
    // as okapibarcode encodes them: SHIFT in set B; CODE B and CODE A from set A; one FNC4;
    // two FNC4 in a row extending all that follow
    for (String text : new String[] {"ab\tcd", "AB\tcDE\tF", "\u00c4bc", "\u00c4\u00d6\u00dc\u00e9\u00e8\u00e0"})
      assertEquals(List.of("2 " + text), Images.read(draw(text, 2, 0), "code128"), text);
    // FNC1 in first position is not sent, a later one is sent as GS
    Symbol gs1 = new uk.org.okapibarcode.backend.Code128();
    gs1.setDataType(Symbol.DataType.GS1);
    assertEquals(List.of("2 10ABC\u001d21123"), Images.read(Images.draw(gs1, "[10]ABC[21]123", 2, 0), "code128"));
  }

  @Test
  void dropsCodeWithWrongCheckCharacter() {
    // "Hello 128!" checks to 50 (231131); paint 0 (212222) there, after the quiet zone, start
    // and ten data characters
    BufferedImage img = draw("Hello 128!", 2, 0);
    // 12 modules of quiet zone plus 11 characters (start and ten data) of 11 modules each, at 2
    // pixels a module.
    int x = (12 + 11 * 11) * 2, h = img.getHeight();
    // This whites out the whole 11-module check character, 22 pixels.
    Images.paint(img, x, 0, 22, h, false);
    for (int module : new int[] {0, 3, 6}) Images.paint(img, x + module * 2, 0, 4, h, true);
    assertEquals(List.of(), Images.read(img, "code128"));
  }
}
