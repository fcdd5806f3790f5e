/*
 * Reads a Codabar symbol drawn by okapibarcode, its A to D start and stop characters included.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Codabar;

class CodaBarTest {
  @Test
  void readsCodabar() {
    assertEquals(List.of("0 C-$:/.+D"), Images.read(Images.draw(new Codabar(), "C-$:/.+D", 2, 0), "codeCodabar"));
  }
}
