/*
 * Tests Interleaved 2 of 5 reading, with and without the check digit required by enforceChecksum.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code2Of5;

class CodeI2of5Test {
  @Test
  void readsInterleaved2of5() {
    assertEquals(List.of("8 12345678"), Images.read(Images.draw(new Code2Of5(Code2Of5.ToFMode.INTERLEAVED), "12345678", 2, 0), "codeI2of5"));
  }

  @Test
  void enforcedChecksumNeedsTheCheckDigit() {
    Code2Of5 checked = new Code2Of5(Code2Of5.ToFMode.INTERLEAVED_WITH_CHECK_DIGIT);
    // Weights 3,1,3... from the right give 21+6+15+4+9+2+3 = 60 for 1234567, so the check digit 0
    // is read as part of the text.
    assertEquals(List.of("8 12345670"), Images.read(Images.draw(checked, "1234567", 2, 0), "codeI2of5", "enforceChecksum"));
    // Here 8 is taken as the check digit, but 1234567 needs 0.
    assertEquals(List.of(), Images.read(Images.draw(new Code2Of5(Code2Of5.ToFMode.INTERLEAVED), "12345678", 2, 0),
        "codeI2of5", "enforceChecksum"));
  }
}
