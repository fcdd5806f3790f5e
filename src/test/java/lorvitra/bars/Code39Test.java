/*
 * Tests Code 39 reading: the full character set, the mod 43 check under enforceChecksum, and codes
 * whose start and stop characters are painted out.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code3Of9;

class Code39Test {
  @Test
  void readsCode39() {
    assertEquals(List.of("3 HELLO-39 $/+%."), Images.read(Images.draw(new Code3Of9(), "HELLO-39 $/+%.", 2, 0), "code39"));
  }

  @Test
  void enforcedChecksumIsMod43() {
    Code3Of9 checked = new Code3Of9();
    checked.setCheckDigit(Code3Of9.CheckDigit.MOD43);
    // With a mod 43 check character the code passes enforceChecksum, and the check is not in the
    // text.
    assertEquals(List.of("3 ABC-123"), Images.read(Images.draw(checked, "ABC-123", 2, 0), "code39", "enforceChecksum"));
    // Without a check character enforceChecksum rejects the same text.
    assertEquals(List.of(), Images.read(Images.draw(new Code3Of9(), "ABC-123", 2, 0), "code39", "enforceChecksum"));
  }

  /** Code 39 without its guards: the quiet zone is 12 modules and a character 13 with its gap. */
  private static BufferedImage unguarded(String content) {
    BufferedImage img = Images.draw(new Code3Of9(), content, 1, 0);
    // Whites out the start character just past the 12-module quiet zone.
    Images.paint(img, 12, 0, 13, img.getHeight(), false);
    // The stop character starts 25 pixels from the right edge: 12 of quiet zone and its own 13.
    return Images.paint(img, img.getWidth() - 25, 0, 13, img.getHeight(), false);
  }

  @Test
  void noGuardPropertiesReadCodesWithoutGuards() {
    assertEquals(List.of(), Images.read(unguarded("NOGUARD"), "code39"));
    assertEquals(List.of("3 NOGUARD"), Images.read(unguarded("NOGUARD"), "code39", "code39NoGuard=true"));
    // Without FFNX an extension character such as + may open an unguarded code.
    assertEquals(List.of("3 +AB"), Images.read(unguarded("+AB"), "code39", "code39NoGuard=true"));
    // with FFNX the first and final characters may not be the extension characters $ / + %
    assertEquals(List.of(), Images.read(unguarded("+AB"), "code39", "code39NoGuard=true", "code39NoGuardFFNX=true"));
  }
}
