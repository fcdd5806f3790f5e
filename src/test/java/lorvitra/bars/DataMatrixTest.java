package lorvitra.bars;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.Test;
import uk.org.okapibarcode.backend.DataMatrix;

class DataMatrixTest {
  /** okapibarcode's encoder, with its codewords (data, then check codewords) opened up. */
  private static class Dm extends DataMatrix {
    Dm(int size) {
      setPreferredSize(size);
      setForceMode(ForceMode.SQUARE);
    }

    int[] codewords(String content) {
      setContent(content);
      return getCodewords();
    }
  }

  private static List<String> read(BufferedImage img) {
    return Images.read(img, "codeDataMatrix");
  }

  @Test
  void readsDataMatrix() {
    assertEquals(List.of("5 Data Matrix 2024"), read(Images.draw(new DataMatrix(), "Data Matrix 2024", 3, 0)));
  }

  @Test
  void readsEverySizeLayoutTurnedAndAtTwoModuleSizes() {
    // okapibarcode sizes: 1 10x10 and 8 24x24 (one block), 15 52x52 (2 blocks, 2x2 regions),
    // 19 88x88 (4 blocks, 4x4 regions), 24 144x144 (10 blocks, 6x6 regions), 27 12x26 and
    // 30 16x48 (rectangles of one and two regions)
    for (int size : new int[] {1, 8, 15, 19, 24, 27, 30}) {
      for (int module = 3; module <= 5; module += 2) {
        for (int degrees = 0; degrees < 360; degrees += 90) {
          DataMatrix dm = new DataMatrix();
          dm.setPreferredSize(size);
          assertEquals(List.of("5 Hi"), read(Images.draw(dm, "Hi", module, degrees)),
              size + " " + module + " " + degrees);
        }
      }
    }
  }

  @Test
  void decodesEncodationSchemes() {
    // okapibarcode chooses the scheme itself: the first codeword shows which one it took
    String[] texts = {"AB{cd}ef#12", "HELLO WORLD 123456", "hello world abcdef", "\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e9"};
    int[] first = {'A' + 1, 230, 239, 231}; // ASCII, C40, Text, Base 256 latches
    for (int i = 0; i < texts.length; i++) {
      // Size 0 leaves the symbol size to the encoder.
      assertEquals(first[i], new Dm(0).codewords(texts[i])[0], texts[i]);
      assertEquals(List.of("5 " + texts[i]), read(Images.draw(new Dm(0), texts[i], 3, 0)));
    }
  }

  /** A white image w by h with img drawn at x, y. */
  private static BufferedImage onWhite(BufferedImage img, int w, int h, int x, int y) {
    BufferedImage page = Images.paint(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), 0, 0, w, h, false);
    page.createGraphics().drawImage(img, x, y, null);
    return page;
  }

  @Test
  void keepsTheMidpointReadWhenNoOtherThresholdReadsMore() {
    // grey 116 on 140, on white: only the midpoint 128 parts them; two are sought, one is there
    BufferedImage dm = Images.draw(new DataMatrix(), "Hi there", 3, 0);
    for (int y = 0; y < dm.getHeight(); y++)
      for (int x = 0; x < dm.getWidth(); x++) dm.setRGB(x, y, (dm.getRGB(x, y) & 0xff) < 128 ? 0x747474 : 0x8c8c8c);
    // This adds a 20-pixel white margin on every side.
    assertEquals(List.of("5 Hi there"), Images.read(onWhite(dm, dm.getWidth() + 40, dm.getHeight() + 40, 20, 20),
        "codeDataMatrix", "scanBarsToRead=2"));
  }

  @Test
  void searchGoesOnPastARegionOfLowContrast() {
    // thin stripes, one pixel in five, score higher than the symbol but are too even to keep
    BufferedImage dm = Images.draw(new DataMatrix(), "Hi there", 3, 0);
    // The symbol sits at x 290, right of the stripes from x 20 to 255.
    BufferedImage img = onWhite(dm, dm.getWidth() + 300, 240, 290, 0);
    for (int x = 20; x < 260; x += 5) Images.paint(img, x, 0, 1, 240, true);
    assertEquals(List.of("5 Hi there"), read(img));
  }

  @Test
  void mendsModulesPaintedOver() {
    // 24x24 at module 3, quiet zone 12 by 6 modules: wipe 4x3 modules of the data
    BufferedImage img = Images.draw(new Dm(8), "Hi", 3, 0);
    // 12 quiet-zone modules plus 8 into the symbol across, 6 plus 8 down, times module 3: x 60, y
    // 42.
    int x = (12 + 8) * 3, y = (6 + 8) * 3, black = 0;
    // 12 by 9 pixels is 4 by 3 modules; some black must be there, or the wipe would change
    // nothing.
    for (int i = 0; i < 12; i++) for (int j = 0; j < 9; j++) black += (img.getRGB(x + i, y + j) & 0xff) == 0 ? 1 : 0;
    assertTrue(black > 0);
    assertEquals(List.of("5 Hi"), read(Images.paint(img, x, y, 12, 9, false)));
  }

  @Test
  void correctsUpToHalfTheCheckCodewordsOfEachBlock() {
    // 144x144: codeword i in block i mod 10; blocks 8 and 9 have 155 data codewords, 62 check.
    // All zero is a valid symbol, and a linear code's corrections depend on the errors only.
    int[] cw = new int[2178];
    // 70 is a multiple of 10, so every index stays in block 8. From k = 23 the index passes 1558,
    // into the check codewords, and 31 errors is half of 62.
    for (int k = 0; k < 31; k++) cw[8 + 70 * k] ^= 0x5a; // block 8, data and check codewords
    // One error in block 0.
    cw[0] ^= 1;
    // 2177 mod 10 is 7.
    cw[2177] ^= 0xff; // last check codeword, block 7
    // 31 + 1 + 1 = 33 codewords corrected.
    assertEquals(33, new DmErrorer().correctErrors(cw, 23));
    assertArrayEquals(new int[2178], cw);
    // 60 is a multiple of 10, so all 32 errors land in block 9, one over 62 / 2.
    for (int k = 0; k < 32; k++) cw[9 + 60 * k] ^= 0x5a; // block 9: one too many
    // One block that cannot be corrected fails the whole call.
    assertTrue(new DmErrorer().correctErrors(cw, 23) < 0);
  }
}
