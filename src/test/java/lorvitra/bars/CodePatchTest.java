/*
 * Tests the patch code reader on patterns painted by hand as dark bars on a light grey image.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;

class CodePatchTest {
  /** Draws one patch code: bars and spaces of pattern, a wide element three narrow ones of 8 pixels. */
  private static BufferedImage patch(String pattern) {
    BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_BYTE_GRAY);
    Images.paint(img, 0, 0, 400, 200, false);
    // A 1 is 8 pixels and a 2 is 24; from x 60, "2121111" gives a bar at 60 to 84, a space to 92,
    // a bar to 116.
    for (int i = 0, x = 60; i < pattern.length(); x += (pattern.charAt(i++) - '0') * 16 - 8)
      if (i % 2 == 0) Images.paint(img, x, 20, (pattern.charAt(i) - '0') * 16 - 8, 160, true);
    return img;
  }

  @Test
  void readsEachPatchCode() {
    // Pattern i reads as Patch and the i-th character of "12346T".
    String[] patterns = {"2121111", "2111112", "2111211", "1121211", "1111212", "1121112"};
    for (int i = 0; i < patterns.length; i++)
      assertEquals(List.of("9 Patch " + "12346T".charAt(i)), Images.read(patch(patterns[i]), "codePatch"));
  }
}
