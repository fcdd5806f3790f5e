/*
 * Checks that EAN and UPC symbols drawn by okapibarcode read back as a symbology number plus their
 * full digits, with a supplement reported only when its option word is given. Contents omit the
 * check digit, so the expected strings show the digit the encoder appended: 978020137962 reads as
 * 9780201379624.
 */
package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Upc;

class EanUpcTest {
  @Test
  void readsEan13AndEan8() {
    assertEquals(List.of("6 9780201379624"), Images.read(Images.draw(new Ean(Ean.Mode.EAN13), "978020137962", 2, 0), "codeEAN13"));
    assertEquals(List.of("7 96385074"), Images.read(Images.draw(new Ean(Ean.Mode.EAN8), "9638507", 2, 0), "codeEAN8"));
  }

  @Test
  void readsUpcAAndUpcE() {
    assertEquals(List.of("14 725272730706"), Images.read(Images.draw(new Upc(Upc.Mode.UPCA), "72527273070", 2, 0), "codeUPCa"));
    // UPC-E comes back as the UPC-A number it stands for
    assertEquals(List.of("15 012345000065"), Images.read(Images.draw(new Upc(Upc.Mode.UPCE), "0123456", 2, 0), "codeUPCe"));
  }

  @Test
  void readsTheSupplementAsked() {
    assertEquals(List.of("6 9780201379624 +12"),
        Images.read(Images.draw(new Ean(Ean.Mode.EAN13), "978020137962+12", 2, 0), "codeEAN13", "plus2"));
    assertEquals(List.of("14 725272730706 +52495"),
        Images.read(Images.draw(new Upc(Upc.Mode.UPCA), "72527273070+52495", 2, 0), "codeUPCa", "plus5"));
    // A five-digit supplement is drawn but only plus2 is asked for, so the main number comes back
    // alone.
    assertEquals(List.of("6 9780201379624"),
        Images.read(Images.draw(new Ean(Ean.Mode.EAN13), "978020137962+52495", 2, 0), "codeEAN13", "plus2"));
  }
}
