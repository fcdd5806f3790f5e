package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;

class Code11Test {
  private static List<String> read(String content, int checks, String... words) {
    uk.org.okapibarcode.backend.Code11 symbol = new uk.org.okapibarcode.backend.Code11();
    symbol.setCheckDigitCount(checks);
    return Images.read(Images.draw(symbol, content, 2, 0), words);
  }

  /** Guards around the values of text, '-' being 10. */
  private static String raw(String text) {
    StringBuilder sb = new StringBuilder("\u000b");
    for (char c : text.toCharArray()) sb.append(c == '-' ? (char) 10 : (char) (c - '0'));
    return sb.append('\u000b').toString();
  }

  @Test
  void readsCode11() {
    assertEquals(List.of("1 0123456789-12"), read("0123456789-12", 2, "code11", "enforceChecksum"));
  }

  @Test
  void checksCAndK() {
    // without the option the check characters stay in the text
    assertEquals(List.of("1 123-455"), read("123-45", 1, "code11"));
    Code11 code = new Code11(null, true, 1);
    assertEquals("123-45", code.makeString(raw("123-455")));
    assertNull(code.makeString(raw("123-456")));
    assertNull(code.makeString(raw("0123456789-1272")));
  }
}
