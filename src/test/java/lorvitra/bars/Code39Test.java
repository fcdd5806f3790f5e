package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Code3Of9;

class Code39Test {
  @Test
  void readsCode39() {
    assertEquals(List.of("3 HELLO-39"), Images.read(Images.draw(new Code3Of9(), "HELLO-39", 2, 0), "code39"));
  }
}
