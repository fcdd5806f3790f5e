package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code93;

class Code93Test {
  @Test
  void readsCode93() {
    assertEquals(List.of("4 CODE-93 $/+%."), Images.read(Images.draw(new Code93(), "CODE-93 $/+%.", 2, 0), "code93", "enforceChecksum"));
  }

  @Test
  void fullAsciiShiftsEachColumn() {
    // (+) lower case, (/) punctuation, (%) more punctuation, ($) control characters
    assertEquals(List.of("4 az!:;\u007f\u0001\u001a"),
        Images.read(Images.draw(new Code93(), "az!:;\u007f\u0001\u001a", 2, 0), "code93", "enforceChecksum"));
  }

  @Test
  void checksCAndK() {
    // "AB" (A=10, B=11) between start 47 and stop 48; C weighs from 1, K from 1 over C too
    lorvitra.bars.Code93 reader = new lorvitra.bars.Code93(null, true, 1);
    int c = (11 * 1 + 10 * 2) % 47, k = (c * 1 + 11 * 2 + 10 * 3) % 47;
    assertEquals("AB", reader.makeString(raw(47, 10, 11, c, k, 48)));
    assertNull(reader.makeString(raw(47, 10, 11, (c + 1) % 47, k, 48)));
    assertNull(reader.makeString(raw(47, 10, 11, c, (k + 1) % 47, 48)));
    // without enforceChecksum the checks are not verified, but they are never data
    assertEquals("AB", new lorvitra.bars.Code93(null, false, 1).makeString(raw(47, 10, 11, c, (k + 1) % 47, 48)));
  }

  private static String raw(int... values) {
    StringBuilder sb = new StringBuilder();
    for (int v : values) sb.append((char) v);
    return sb.toString();
  }
}
