package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code3Of9;

class Code32Test {
  @Test
  void readsCode32() {
    // The eight digits are read with a leading A and a check digit 8 after them.
    assertEquals(List.of("16 A123456788"),
        Images.read(Images.draw(new uk.org.okapibarcode.backend.Code32(), "12345678", 2, 0), "code32"));
  }

  @Test
  void dropsWhatIsNoCode32() {
    // 3PRM8P is 123456789 in base 32: a wrong check digit, so only Code 39 reads it
    assertEquals(List.of("3 3PRM8P"), Images.read(Images.draw(new Code3Of9(), "3PRM8P", 2, 0), "code32", "code39"));
    Code32 code = new Code32(null, 1);
    assertNull(code.makeString(raw("3PRM8A"))); // A is no base-32 digit
    assertNull(code.makeString(raw("ZZZZZZ"))); // over 999999999
  }

  /** Code 39 values of text between the guards (39). */
  private static String raw(String text) {
    // Between guard values 39 the digits are 0 to 9 and the letters follow from 10.
    StringBuilder sb = new StringBuilder().append((char) 39);
    for (char c : text.toCharArray()) sb.append((char) (c <= '9' ? c - '0' : c - 'A' + 10));
    return sb.append((char) 39).toString();
  }
}
