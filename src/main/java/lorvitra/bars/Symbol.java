/*
 * Decodes one located Data Matrix ECC 200 symbol into text. The caller supplies the outline
 * polygon, its pixels, peak offsets along width and height, a corner-strength map and an
 * orientation. read() builds a grid of DataRegion objects from that geometry and has them vote on
 * a common module count per region. It then samples every module into codeword bits through a
 * placement matrix, hands the codewords to a DmErrorer, and decodes the result into text.
 * Placement matrices are built on first use and cached in a static array shared by all instances.
 * The static trig tables and QUANTANGLE/QDELTA must be filled before read() is called, and flush()
 * drops all references afterwards.
 */
package lorvitra.bars;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

// This is a single Data Matrix symbol.

class Symbol
{
    private static final boolean DEBUG = false;

    /**
     * Orientation is counted in steps of this many per turn; identifyDataRegions maps the
     * orientation to an index theta into the trig tables below.
     */
    static int QUANTANGLE;
    /**
     * Coarse tables indexed by theta / QDELTA; identifyDataRegions combines them with the small
     * tables through the angle-sum formulas, so the two lookups together give the full angle.
     */
    static double[] sine = null;        // precalculate trig for speed
    static double[] cosine = null;
    static double[] tangent = null;

    /**
     * Number of fine steps covered by one coarse table entry; the small tables are indexed by
     * theta % QDELTA, so each holds QDELTA entries at most.
     */
    static int QDELTA;
    static double[] smallSine = null;   // precalculate trig for speed
    static double[] smallCosine = null;
    static double[] smallTangent = null;

    /**
     * Index 23 is the 132x132 mapping matrix; makeString uses it to drop two codewords, because
     * this size's ten blocks are not all the same length.
     */
    private static final int SIZE_144_144 = 23; // id that indicates 144*144

    /**
     * Length of every per-size table: 24 square sizes followed by 6 rectangular ones, all indexed
     * by mappingMatrixID.
     */
    private static final int NUM_SIZES = 30;

    // ECC 200 sizes: 24 squares 10x10 to 144x144, then rectangles 8x18, 8x32, 12x26, 12x36,
    // 16x36, 16x48. Mapping matrix {rows, columns}: the data regions without their borders.
    private static final int mappingMatrixSizes[][] =
    {
        {8, 8}, {10, 10}, {12, 12}, {14, 14},
        {16, 16}, {18, 18}, {20, 20}, {22, 22},
        {24, 24}, {28, 28}, {32, 32}, {36, 36},
        {40, 40}, {44, 44}, {48, 48}, {56, 56},
        {64, 64}, {72, 72}, {80, 80}, {88, 88},
        {96, 96}, {108, 108}, {120, 120}, {132, 132},
        {6, 16}, {6, 28}, {10, 24}, {10, 32},
        {14, 32}, {14, 44}
    };

    // all codewords of a symbol
    private static final int totalCodewords[] =
    {
        8, 12, 18, 24,
        32, 40, 50, 60,
        72, 98, 128, 162,
        200, 242, 288, 392,
        512, 648, 800, 968,
        1152, 1458, 1800, 2178,
        12, 21, 30, 40,
        56, 77
    };

    // data codewords of one interleaved block (144x144: 8 blocks of 156, 2 of 155)
    private static final int dataSymbols[] =
    {
        3, 5, 8, 12,
        18, 22, 30, 36,
        44, 62, 86, 114,
        144, 174, 102, 140,
        92, 114, 144, 174,
        136, 175, 163, 156,
        5, 10, 16, 22,
        32, 49
    };

    // check codewords of one interleaved block
    static final int checkSymbols[] =
    {
        5, 7, 10, 12,
        14, 18, 20, 24,
        28, 36, 42, 48,
        56, 68, 42, 56,
        36, 48, 56, 68,
        56, 68, 62, 62,
        7, 11, 14, 18,
        24, 28
    };

    // the number of symbols each codeword is interleaved into
    static final int[] numberInterleaves =
    {
        1, 1, 1, 1,
        1, 1, 1, 1,
        1, 1, 1, 1,
        1, 1, 2, 2,
        4, 4, 4, 4,
        6, 6, 8, 10,
        1, 1, 1, 1,
        1, 1
    };

    // per size: codeword number * 10 + bit number of each module
    private static short[][][] placementMatrix = new short[NUM_SIZES][][];

    byte[][] polyPixels;
    /**
     * The lengths of these arrays set the shape of the data-region grid. Each value is an offset
     * that identifyDataRegions turns into one line of the lattice of region corners.
     */
    private int[] peaksH;
    private int[] peaksW;
    /**
     * Read as [x][y] relative to boundingRect's origin by getIntersectBlob; cells above a
     * threshold count as pixels of a region-corner blob.
     */
    private int[][] cornerSpace;
    /**
     * In QUANTANGLE units; only identifyDataRegions reads it.
     */
    private int orientation;
    boolean isRectangularSymbol;

    /**
     * Indexed [w][h], with the first index counting region columns; read() multiplies its lengths
     * by dataRegionSize to get the mapping matrix size.
     */
    private DataRegion[][] dataRegion;
    /**
     * Modules per data region, chosen by getDataRegionsSize; every region is sampled with this
     * same size.
     */
    private Dimension dataRegionSize;

    /**
     * Set by read() before createPlacementMatrix runs, because placement and module() read these
     * instance fields rather than parameters.
     */
    private int mappingMatrixCols;
    private int mappingMatrixRows;
    private int mappingMatrixID;

    Polygon poly;
    Rectangle boundingRect;

    /**
     * Set only by makeString, so it stays null unless read() returns true.
     */
    String text;

    /**
     * Created on the first read() and reused by later calls on the same Symbol.
     */
    private DmErrorer dmErrorer;

    Debarrer debugger;

    // Message Stream Encodation Schemes:
    private static final int ENCOD_ASCII            = 0;
    /**
     * makeString starts in ENCOD_ASCII, latches to another scheme on codewords 230, 231, 238, 239
     * or 240, and returns to ASCII on an unlatch value or, for Base 256, after the counted bytes.
     */
    private static final int ENCOD_C40              = 1;
    private static final int ENCOD_TEXT             = 2;
    private static final int ENCOD_X12              = 3;
    private static final int ENCOD_EDIFACT          = 4;
    private static final int ENCOD_BASE256          = 5;

    /**
     * Stores the given arrays by reference and derives boundingRect from poly; no decoding happens
     * until read().
     */
    Symbol(Polygon poly,
           byte[][] polyPixels,
      int[] peaksH,
      int[] peaksW,
      int[][] cornerSpace,
      int orientation,
           boolean isRectangularSymbol,
          Debarrer debugger)
    {
    this.poly = poly;
    this.boundingRect = poly.getBounds();
    this.polyPixels = polyPixels;
    this.peaksH = peaksH;
    this.peaksW = peaksW;
    this.cornerSpace = cornerSpace;
    this.orientation = orientation;
        this.isRectangularSymbol = isRectangularSymbol;
    this.debugger = debugger;
    }

    /**
     * Releases every array and object so they can be collected, flushing each data region first;
     * text is cleared too, so it must be taken before this call.
     */
    void flush()
    {
    polyPixels = null;
    peaksW = null;
    peaksH = null;
    cornerSpace = null;

        if (dataRegion != null)
        {
            for (int w = 0; w < dataRegion.length; w++)
            {
        for (int h = 0; h < dataRegion[0].length; h++)
        {
           dataRegion[w][h].flush();
                    dataRegion[w][h] = null;
        }
            }
        }

    dataRegion = null;

    dataRegionSize = null;

    poly = null;
    boundingRect = null;

    text = null;

    dmErrorer = null;

    debugger = null;
    }

    /**
     * Runs the whole decode in a fixed order: regions, region size, adjusted blobs, mapping size,
     * placement, sampling, error correction, text. Returns false if the grid is not recognised, if
     * the resulting size matches no known symbol, or if correction reports failure.
     */
    boolean read()
    {
        if (!identifyDataRegions())
            return false;

        // The size must be agreed before setAdjustedBlobs, which receives it, and before the
        // mapping dimensions below are derived from it.
        dataRegionSize = getDataRegionsSize();

        for (int w = 0; w < dataRegion.length; w++)
            for (int h = 0; h < dataRegion[0].length; h++)
                dataRegion[w][h].setAdjustedBlobs(
                    dataRegionSize.width,
                    dataRegionSize.height
                );

        // For example, a 2x2 grid of 16x16 regions gives a 32x32 matrix, which is ID 10, with 128
        // total codewords.
        mappingMatrixCols = dataRegion.length * dataRegionSize.width;
        mappingMatrixRows = dataRegion[0].length * dataRegionSize.height;
        // Rows are passed first, to match the {rows, columns} order of mappingMatrixSizes.
        mappingMatrixID = getMappingMatrixIdentifier(mappingMatrixRows,
                                                     mappingMatrixCols);
        if (mappingMatrixID == -1)
            return false;
        // Built once per size and then reused by every Symbol of that size.
        if (placementMatrix[mappingMatrixID] == null)
            createPlacementMatrix();

        // size the array of codewords:
        int[] codeWords = new int[totalCodewords[mappingMatrixID]];
        // Visits every module of the mapping matrix and ORs its bit into the codeword the
        // placement matrix assigns to it.
        for (int row = 0; row < mappingMatrixRows; row++)
            for (int col = 0; col < mappingMatrixCols; col++)
            {
                // Sampled row r pairs with placement row (rows - 1 - r), so region module rows are
                // counted from the edge opposite the placement matrix's row 0.
                short z = placementMatrix[mappingMatrixID]
                                         [mappingMatrixRows - row - 1][col];
                // 0 marks a cell no codeword claimed and 1 a fixed corner cell set by
                // createPlacementMatrix; neither carries data. Real entries are at least 11,
                // because chr starts at 1.
                if ((z != 0) && (z != 1))
                {
                    // For example, z = 237 is codeword 23, stored at index 22, bit 7.
                    int index = z / 10;
                    int bit = z % 10;
                    // The region is chosen by col / width and row / height, and the module inside
                    // it by the remainders.
                    int val = dataRegion[col / dataRegionSize.width]
                                        [row / dataRegionSize.height].
                        getModule(row % dataRegionSize.height,
                                  col % dataRegionSize.width, dataRegionSize);
                    // Bit 1 is the most significant: 256 >>> 1 = 128, and bit 8 gives 1.
                    if (val == 1)
                        codeWords[index - 1] |= 256 >>> bit;
                }
            } // for (int col = 0; col < mappingMatrixCols; col++)

        // must correct errors before continuing
        if (dmErrorer == null)
            dmErrorer = new DmErrorer();

        // A negative count means the codewords could not be corrected, and read() then fails
        // without setting text.
        int errorsCorrected = dmErrorer.correctErrors(codeWords,
                                                      mappingMatrixID);

        if (errorsCorrected < 0)
            return false;

        // convert codewords into ascii string:
        makeString(codeWords);

        return true;
    }

    /**
     * No bounds check: multi-codeword groups advance pos themselves, and a pos at or past the
     * array length throws ArrayIndexOutOfBoundsException.
     */
    private int getCodeWord(int pos, int[] codeWords)
    {
        return codeWords[pos];
    }

    /**
     * Decodes only the data codewords, not the check codewords, into text. The current encodation
     * scheme decides how each codeword, or group of codewords, is read.
     */
    private void makeString(int[] codeWords)
    {
        // c40Shift is -1 when no shift is pending, or 0 to 2 for the shift set named by the
        // previous value. c40UpperShift is 0, or 128 to add to the next character.
        int encodationScheme = ENCOD_ASCII;
        int c40Shift = -1;
        int c40UpperShift = 0;
        int macro = 0;

        StringBuffer sb = new StringBuffer();

        // Data codewords per block times the block count. For example, ID 10 gives 86 * 1 = 86 of
        // its 128 codewords. For 144x144 it gives 156 * 10 = 1560, less 2 below, which is 1558 = 8
        // * 156 + 2 * 155.
        int maxCodes = dataSymbols[mappingMatrixID] *
                    numberInterleaves[mappingMatrixID];

        // hack to subtract off pad codewords for 144x144
        if (mappingMatrixID == SIZE_144_144)
            maxCodes -= 2;

        // pos is also advanced inside the body whenever a group of codewords is consumed, so one
        // iteration can read several codewords.
        for (int pos = 0; pos < maxCodes; pos++)
        {
            // A lone final codeword cannot form a C40, Text or X12 pair, and EDIFACT's last two
            // cannot form a triple, so those are read as ASCII.
            int codeword = getCodeWord(pos, codeWords);
            // ASCII, or the last codewords of a C40/Text/X12/EDIFACT run:
            if ((encodationScheme == ENCOD_ASCII) ||
                ((encodationScheme == ENCOD_C40) && (pos == maxCodes - 1)) ||
                ((encodationScheme == ENCOD_TEXT) && (pos == maxCodes - 1)) ||
                ((encodationScheme == ENCOD_X12) && (pos == maxCodes - 1)) ||
                ((encodationScheme == ENCOD_EDIFACT) && (pos >= maxCodes - 2)))
            {
                // ASCII:
                if ((codeword > 0) && (codeword <= 128))
                {
                    // ASCII values are codeword minus 1; for example 66 gives 'A'.
                    sb.append((char)(codeword - 1));
                }
                else if (codeword == 129) // PAD
                {
                    // PAD ends the data, and every codeword after it is ignored.
                    break;
                }
                else if ((codeword >= 130) && (codeword <= 229))
                {
                    // Digit pairs: for example 172 gives 42, appended as "4" then "2".
                    int numb = codeword - 130;
                    sb.append((char)('0' + numb / 10));
                    sb.append((char)('0' + numb % 10));
                }
                else if (codeword == 230) // LATCHING SCHEMES:
                {
                    // A new C40 run starts with no shift pending.
                    encodationScheme = ENCOD_C40;
                    c40Shift = -1;
                }
                else if (codeword == 231)
                {
                    encodationScheme = ENCOD_BASE256;
                }
                else if (codeword == 232)
                {
                    sb.append((char) 232);  // 232 == FNC1
                }
                else if (codeword == 233)
                {
                    // structured append: read 4 more codewords
                    if (pos == 0)
                        for (int i = 0; i < 4; i ++)
                        {
                            // Each of the four following codewords is appended as its value plus
                            // 127, and pos is left on the last of them. At any position other than
                            // 0, codeword 233 adds nothing.
                            pos ++;
                            int c = getCodeWord(pos, codeWords);
                            sb.append((char)(c  + 127));
                        }
                }
                else if (codeword == 234)
                {
                    sb.append((char) 234);  // 234 == reader programming
                }
                else if (codeword == 235)
                {
                    // Upper shift: the next codeword is consumed and appended as value plus 127,
                    // so 66 becomes character 193.
                    pos ++;
                    int c = getCodeWord(pos, codeWords);
                    sb.append((char)(c  + 127));
                }
                else if (codeword == 236)
                {
                    if (pos == 0)
                    {
                        sb.append("");
                        macro = 5;
                    }
                }
                else if (codeword == 237)
                {
                    if (pos == 0)
                    {
                        sb.append("");
                        macro = 6;
                    }
                }
                else if (codeword == 238)
                {
                    encodationScheme = ENCOD_X12;
                }
                else if (codeword == 239)
                {
                    encodationScheme = ENCOD_TEXT;
                    c40Shift = -1;
                }
                else if (codeword == 240)
                {
                    encodationScheme = ENCOD_EDIFACT;
                }
                else if (codeword == 241)
                {
                    // The 241 codeword is appended as is, followed by 1 to 3 raw codewords. There
                    // is one more if the first is below 128, two if it is 128 to 191, and three if
                    // it is 192 or more.
                    sb.append((char) codeword);
                    pos ++;
                    int c1 = getCodeWord(pos, codeWords);
                    sb.append((char) c1);
                    if (c1 >= 128)
                    {
                        pos ++;
                        int c2 = getCodeWord(pos, codeWords);
                        sb.append((char) c2);
                        if (c1 >= 192)
                        {
                            pos ++;
                            int c3 = getCodeWord(pos, codeWords);
                            sb.append((char) c3);
                        }
                    }
                }
            }
            else if ((encodationScheme == ENCOD_C40) ||
                     (encodationScheme == ENCOD_TEXT))
            {
                // base 40 decoder
                char basic;
                // basic is the letter case for values 14 to 39 with no shift; other is the case
                // used by shift set 2 for values 1 to 26.
                char other;
                if (encodationScheme == ENCOD_C40)
                {
                    basic = 'A';
                    other = 'a';
                }
                else
                {
                    basic = 'a';
                    other = 'A';
                }

                // An unlatch consumes only this codeword and leaves the pair unread.
                if (codeword == 254) // unlatch
                {
                    encodationScheme = ENCOD_ASCII;
                }
                else
                {
                    // Two codewords hold three base-40 values as c1 * 256 + c2 - 1. For example,
                    // 91 and 11 give 23306, which splits into 14, 22 and 26, decoded in C40 as
                    // "AIM".
                    pos ++;
                    int codeword2 = getCodeWord(pos, codeWords);
                    int val = codeword * 256 + codeword2 - 1;
                    int[] c = new int[3];
                    c[2] = val % 40;
                    val /= 40;
                    c[1] = val % 40;
                    c[0] = val / 40;
                    for (int i = 0; i < 3; i ++)
                    {
                        int k = c[i];
                        // With no shift pending, 0 to 2 only choose the shift for the next value,
                        // and 3 to 39 produce a character with any upper shift added.
                        if (c40Shift == -1)
                        {
                            if (k <= 2)
                                c40Shift = k;
                            else if (k == 3) // SPACE
                            {
                                sb.append((char)(' ' + c40UpperShift));
                                c40UpperShift = 0;
                            }
                            else if ((k >= 4) && (k <= 13)) // numerals
                            {
                                sb.append(
                                    (char)('0' + k - 4 + c40UpperShift));
                                c40UpperShift = 0;
                            }
                            else // uppercase or lowercase letters
                            {
                                sb.append((char)(basic + k - 14 +
                                                 c40UpperShift));
                                c40UpperShift = 0;
                            }
                        }
                        else if (c40Shift == 0) // shift set 0
                        {
                            // Shift set 0 appends the value itself as a character code, so 0 to 39
                            // produce control characters 0 to 39.
                            sb.append((char)(k + c40UpperShift));
                            c40Shift = -1;
                            c40UpperShift = 0;
                        }
                        else if (c40Shift == 1) // shift set 1
                        {
                            // Shift set 1 maps 0 to 14 onto 33 to 47, 15 to 21 onto 58 to 64, 22
                            // to 26 onto 91 to 95 and 27 onto 232. Value 30 sets the upper shift
                            // for the next character, and values 28 and 29 append nothing.
                            if (k <= 14)
                            {
                                sb.append((char)(33 + k + c40UpperShift));
                                c40UpperShift = 0;
                            }
                            else if (k <= 21)
                            {
                                sb.append((char)(43 + k + c40UpperShift));
                                c40UpperShift = 0;
                            }
                            else if (k <= 26)
                            {
                                sb.append((char)(69 + k + c40UpperShift));
                                c40UpperShift = 0;
                            }
                            else if (k == 27)
                            {
                                sb.append((char) 232);
                                c40UpperShift = 0;
                            }
                            else if (k == 30)
                                c40UpperShift = 128; // Upper Shift toggle
                            c40Shift = -1;
                        }
                        else if (c40Shift == 2) // shift set 2
                        {
                            // Shift set 2 maps 0 onto 96, 1 to 26 onto letters in the case of
                            // other, and higher values onto 96 + k, so 27 gives 123.
                            if (k == 0)
                                sb.append((char)(96 + c40UpperShift));
                            else if (k <= 26)
                                sb.append((char)(other + k - 1 +
                                                 c40UpperShift));
                            else
                                sb.append((char)(96 + k + c40UpperShift));
                            c40Shift = -1;
                            c40UpperShift = 0;
                        }
                    }
                }
            }
            else if (encodationScheme == ENCOD_X12)
            {
                // X12 uses the same pair packing as C40 but has no shifts: 0 to 3 are CR, '*', '>'
                // and space, 4 to 13 are digits and higher values are uppercase letters.
                if (codeword == 254) // unlatch
                {
                    encodationScheme = ENCOD_ASCII;
                }
                else
                {
                    pos ++;
                    int codeword2 = getCodeWord(pos, codeWords);
                    int val = codeword * 256 + codeword2 - 1;
                    int[] c = new int[3];
                    int i;
                    c[2] = val % 40;
                    val /= 40;
                    c[1] = val % 40;
                    c[0] = val / 40;
                    for (i = 0; i < 3; i ++)
                    {
                        int k = c[i];
                        if (k == 0) // CR (Carriage Return)
                            sb.append((char) 0x0D);
                        else if (k == 1) // '*'
                            sb.append('*');
                        else if (k == 2) // '>'
                            sb.append('>');
                        else if (k == 3) // SPACE
                            sb.append(' ');
                        else if (k <= 13) // numerals
                            sb.append((char)('0' + k - 4));
                        else // uppercase letters
                            sb.append((char)('A' + k - 14));
                    }
                }
            }
            else if (encodationScheme == ENCOD_EDIFACT)
            {
                // compact encoding, four 6-bit values in three codewords:
                int c0 = codeword >>> 2;
                // The first value is the top 6 bits of codeword 1, and 31 (0x1f) returns to ASCII
                // without consuming further codewords.
                if (c0 == 0x1f) // unlatch
                {
                    encodationScheme = ENCOD_ASCII;
                }
                else
                {
                    // Values 32 to 63 are used as character codes directly and values 0 to 30 have
                    // 64 added. For example, the three codewords 0x04, 0x20, 0xC4 hold 1, 2, 3 and
                    // 4, which give "ABCD".
                    sb.append((c0 > 0x1f) ? (char) c0 : (char)(c0 + 64));
                    pos ++;
                    int codeword2 = getCodeWord(pos, codeWords);
                    // Value 2 joins the low 2 bits of codeword 1 with the top 4 bits of codeword
                    // 2.
                    c0 = (codeword & 0x03) * 16 + (codeword2 >>> 4);
                    if (c0 == 0x1f) // unlatch
                    {
                        encodationScheme = ENCOD_ASCII;
                    }
                    else
                    {
                        sb.append((c0 > 0x1f) ? (char)c0 : (char)(c0 + 64));
                        pos ++;
                        int codeword3 = getCodeWord(pos, codeWords);
                        // Value 3 joins the low 4 bits of codeword 2 with the top 2 bits of
                        // codeword 3.
                        c0 = (codeword2 & 0x0f) * 4 + (codeword3 >>> 6);
                        if (c0 == 0x1f) // unlatch
                        {
                            encodationScheme = ENCOD_ASCII;
                        }
                        else
                        {
                            sb.append((c0 > 0x1f) ?
                                      (char) c0 : (char)(c0 + 64));
                            c0 = codeword3 & 0x3f; // 00111111
                            if (c0 == 0x1f) // unlatch
                            {
                                encodationScheme = ENCOD_ASCII;
                            }
                            else
                            {
                                sb.append((c0 > 0x1f) ?
                                          (char)c0 : (char)(c0 + 64));
                            }
                        }
                    }
                }
            }
            else if (encodationScheme == ENCOD_BASE256)
            {
                int d1 = codeword;
                // Each Base 256 codeword is unrandomized by subtracting (149 * position % 255) +
                // 1, where position is pos + 1, wrapping below 0 by adding 256. At pos 0 this
                // subtracts 150.
                int prand = (149 * (pos + 1) % 255) + 1;
                d1 -= prand;
                if (d1 < 0)
                    d1 += 256;

                // A length of 0 means every remaining data codeword belongs to the field. Lengths
                // 1 to 249 are taken as is.
                if (d1 == 0)
                    d1 = maxCodes - pos - 1;
                else if (d1 >= 250)
                {
                    // A length of 250 or more takes a second codeword: (d1 - 249) * 250 + d2, so
                    // 250 followed by 10 gives 260.
                    pos ++;
                    int d2 = getCodeWord(pos, codeWords);
                    d2 -= (149 * (pos + 1) % 255) + 1;
                    if (d2 < 0)
                        d2 += 256;
                    d1 = (d1 - 249) * 250 + d2;
                }

                // Each byte is unrandomized with its own position before it is appended.
                for (int d = 0; d < d1; d++)
                {
                    pos ++;
                    int c = getCodeWord(pos, codeWords);
                    c -= (149 * (pos + 1) % 255) + 1;
                    if (c < 0)
                        c += 256;
                    sb.append((char) c);
                }
                // Base 256 has no unlatch codeword; the scheme returns to ASCII as soon as the
                // counted bytes are read.
                encodationScheme = ENCOD_ASCII;
            }
        }

        if (macro != 0)
            sb.append("");

                // Set only after the loop, so text holds everything decoded up to PAD or the end
                // of the data codewords.
                text = new String(sb);
    }  // makeString(int[] codeWords)

    /**
     * Fills the cached matrix with chr * 10 + bit for every module. It walks diagonals in a zigzag
     * from row 4, column 0: up and to the right, then down and to the left. At each in-range cell
     * not yet filled it places the eight-module utah shape of the next codeword, numbered from 1.
     * Corner patterns are placed when the walk reaches particular positions. The walk stops once
     * both row and column are past the matrix.
     */
    private void createPlacementMatrix()
    {
        placementMatrix[mappingMatrixID] =
            new short[mappingMatrixRows][mappingMatrixCols];
        short chr = 1;
        int row = 4;
        int col = 0;

        do
        {
            // Each corner pattern takes the next codeword number only when its position test and
            // its modulus test on the column count are met. For an 8x8 matrix, 8 % 4 and 8 % 8 are
            // both 0, so corner2 and corner3 are excluded.
            if ((row == mappingMatrixRows) && (col == 0))
                corner1(chr++);
            if ((row == mappingMatrixRows - 2) && (col == 0) &&
                (mappingMatrixCols % 4 != 0))
                 corner2(chr++);
            if ((row == mappingMatrixRows - 2) && (col == 0) &&
                (mappingMatrixCols % 8 == 4))
                 corner3(chr++);
            if ((row == mappingMatrixRows + 4) && (col == 2) &&
                (mappingMatrixCols % 8 == 0))
                 corner4(chr++);
            // Upward sweep; only the anchor cell is checked, so a utah shape can write cells that
            // module() wraps to the other side of the matrix.
            do
            {
                if ((row < mappingMatrixRows) && (col >= 0) &&
                    (placementMatrix[mappingMatrixID][row][col] == 0))
                    utah(row, col, chr++);
                row -= 2;
                col += 2;
            } while ((row >= 0) && (col < mappingMatrixCols));
            // Turns from the up-right sweep to the down-left sweep: row + 1, column + 3.
            row ++;
            col += 3;
            do
            {
                if ((row >= 0) && (col < mappingMatrixCols) &&
                    (placementMatrix[mappingMatrixID][row][col] == 0))
                    utah(row,col,chr++);
                row += 2;
                col -= 2;
            } while ((row < mappingMatrixRows) && (col >= 0));
            // Turns back for the next up-right sweep: row + 3, column + 1.
            row += 3;
            col ++;
        } while ((row < mappingMatrixRows) || (col < mappingMatrixCols));

        // special case for the unused lower right corner:
        if (placementMatrix[mappingMatrixID][mappingMatrixRows - 1]
                [mappingMatrixCols - 1] == 0)
        {
            // When the lower right corner is left empty, two of its diagonal cells are marked 1,
            // which read() skips as non-data, and the other two stay 0.
            placementMatrix[mappingMatrixID][mappingMatrixRows - 1]
                [mappingMatrixCols - 1] =
            placementMatrix[mappingMatrixID][mappingMatrixRows - 2]
                [mappingMatrixCols - 2] = 1;
        }

    } // createPlacementMatrix()

    /**
     * Writes one module, wrapping positions that fall off the top or left onto the opposite side
     * with a shift. For rows = 14 a negative row moves 4 - 18 % 8 = 2 columns right; for rows = 8
     * it moves 0. chr * 10 + bit stays within a short, because the largest is 2178 * 10 + 8.
     */
    private void module(int row, int col, int chr, int bit)
    {
        // wraparound to a lower row and over:
        if (row < 0)
        {
            row += mappingMatrixRows;
            col += 4 - (mappingMatrixRows + 4) % 8;
        }
        // wraparound to lower col and over:
        if (col < 0)
        {
            col += mappingMatrixCols;
            row += 4 - (mappingMatrixCols + 4) % 8;
        }
        placementMatrix[mappingMatrixID][row][col] = (short)(chr * 10 + bit);
    }

    /**
     * Places one codeword's eight bits in a block around (row, col). Bit 1, the most significant
     * in read(), goes two up and two left, and bit 8, the least significant, goes at (row, col)
     * itself.
     */
    void utah(int row, int col, int chr)
    {
        module(row - 2, col - 2,chr,1);
        module(row - 2, col - 1,chr,2);
        module(row - 1, col - 2,chr,3);
        module(row - 1, col - 1,chr,4);
        module(row - 1, col,    chr,5);
        module(row, col - 2,    chr,6);
        module(row, col - 1,    chr,7);
        module(row, col,        chr,8);
    }

    /**
     * Bits 1 to 3 go in the first three columns of the last row, bits 4 and 5 in the last two
     * columns of the top row, and bits 6 to 8 down the last column.
     */
    void corner1(int chr)
    {
        module(mappingMatrixRows - 1, 0,                  chr,1);
        module(mappingMatrixRows - 1, 1,                  chr,2);
        module(mappingMatrixRows - 1, 2,                  chr,3);
        module(0,                     mappingMatrixCols - 2, chr,4);
        module(0,                     mappingMatrixCols - 1, chr,5);
        module(1,                     mappingMatrixCols - 1, chr,6);
        module(2,                     mappingMatrixCols - 1, chr,7);
        module(3,                     mappingMatrixCols - 1, chr,8);
    }

    /**
     * Bits 1 to 3 go down the first column's last three rows, bits 4 to 7 along the top row's last
     * four columns, and bit 8 at row 1 of the last column.
     */
    void corner2(int chr)
    {
        module(mappingMatrixRows - 3, 0,                  chr,1);
        module(mappingMatrixRows - 2, 0,                  chr,2);
        module(mappingMatrixRows - 1, 0,                  chr,3);
        module(0,                     mappingMatrixCols - 4, chr,4);
        module(0,                     mappingMatrixCols - 3, chr,5);
        module(0,                     mappingMatrixCols - 2, chr,6);
        module(0,                     mappingMatrixCols - 1, chr,7);
        module(1,                     mappingMatrixCols - 1, chr,8);
    }

    /**
     * Like corner2 for bits 1 to 3; bits 4 and 5 go in the top row's last two columns and bits 6
     * to 8 down the last column.
     */
    void corner3(int chr)
    {
        module(mappingMatrixRows - 3, 0,                  chr,1);
        module(mappingMatrixRows - 2, 0,                  chr,2);
        module(mappingMatrixRows - 1, 0,                  chr,3);
        module(0,                     mappingMatrixCols - 2, chr,4);
        module(0,                     mappingMatrixCols - 1, chr,5);
        module(1,                     mappingMatrixCols - 1, chr,6);
        module(2,                     mappingMatrixCols - 1, chr,7);
        module(3,                     mappingMatrixCols - 1, chr,8);
    }

    /**
     * Bits 1 and 2 go in the first and last columns of the last row, and bits 3 to 8 fill a 2x3
     * block in the top right corner.
     */
    void corner4(int chr)
    {
        module(mappingMatrixRows - 1, 0,                  chr,1);
        module(mappingMatrixRows - 1, mappingMatrixCols - 1, chr,2);
        module(0,                     mappingMatrixCols - 3, chr,3);
        module(0,                     mappingMatrixCols - 2, chr,4);
        module(0,                     mappingMatrixCols - 1, chr,5);
        module(1,                     mappingMatrixCols - 3, chr,6);
        module(1,                     mappingMatrixCols - 2, chr,7);
        module(1,                     mappingMatrixCols - 1, chr,8);
    }

    /**
     * Linear search returning the index shared by all per-size tables, or -1; the first match
     * wins.
     */
    private int getMappingMatrixIdentifier(int mappingMatrixRows,
                                           int mappingMatrixCols)
    {
        // Match the number of mapping matrix rows and columns to one of the
        // known symbol sizes
        for (int i = 0; i < mappingMatrixSizes.length; i++)
            if ((mappingMatrixSizes[i][0] == mappingMatrixRows) &&
                (mappingMatrixSizes[i][1] == mappingMatrixCols))
                return i;

        // unrecognized dimensions:
        return -1;
    } // getMappingMatrixIdentifier()

    /**
     * Adds each region's vote array element by element, sized from region [0][0]'s votes, and
     * picks the highest total. Ties go to the lower index, because only a strictly greater total
     * replaces the winner. Region [0][0] converts the winning index into a Dimension.
     */
    private Dimension getDataRegionsSize()
    {
        // Call each data region and have them give their opinion on what
        // the data region size is.  Max size balloting wins.

        int[] ballotBox = null;

        for (int w = 0; w < dataRegion.length; w++)
            for (int h = 0; h < dataRegion[0].length; h++)
            {
                int[] votes = dataRegion[w][h].voteForRegionSize();

                if (w == 0 && h == 0)
                    ballotBox = new int[votes.length];

                for (int count = 0; count < votes.length; count++)
                    ballotBox[count] += votes[count];
            }

        int winner = -1;
        int winnerIndex = -1;

        for (int count = 0; count < ballotBox.length; count++)
            if (ballotBox[count] > winner)
            {
                winner = ballotBox[count];
                winnerIndex = count;
            }

        return dataRegion[0][0].winnerRegionSize(winnerIndex);
    } // getDataRegionsSize()

    /**
     * Builds every DataRegion from the geometry. It finds the lattice of region corners and locks
     * each one onto a nearby blob of strong corner response, falling back to neighbours or the
     * computed point. It then orients the grid from the lattice corner nearest a polygon vertex
     * and closes off the outer regions against the polygon edges. Returns false for grid shapes it
     * does not handle.
     */
    private boolean identifyDataRegions()
    {
        int theta;

        // For larger orientations, theta becomes orientation + 2 * QUANTANGLE - QUANTANGLE / 2,
        // computed in integer arithmetic.
        if (orientation < QUANTANGLE / 4)
            theta = orientation;
        else
            theta = 2 * QUANTANGLE - (QUANTANGLE / 2 - orientation);

        // Angle-sum formulas over the coarse and fine parts of theta. For example, with QDELTA 10
        // and theta 37, entry 3 of the coarse tables is combined with entry 7 of the small tables.
        double cos = cosine[theta / QDELTA] * smallCosine[theta % QDELTA] -
                sine[theta / QDELTA] * smallSine[theta % QDELTA];
        double tan = (tangent[theta / QDELTA] + smallTangent[theta % QDELTA]) /
                (1 - tangent[theta / QDELTA] * smallTangent[theta % QDELTA]);
        double tan2 = tan * tan;
        Dimension regionsMatrix = null;

        // An n x n peak grid gives n x n regions. A 2 x 1 or 1 x 2 grid is always stored as
        // [2][1], and any other shape fails.
        if (peaksW.length == peaksH.length) // simplest case
        {
            dataRegion = new DataRegion[peaksW.length][peaksH.length];
            regionsMatrix = new Dimension(peaksW.length, peaksH.length);
        }
        else if (((peaksW.length == 2) && (peaksH.length == 1)) ||
            ((peaksW.length == 1) && (peaksH.length == 2)))
        {
            dataRegion = new DataRegion[2][1];
            regionsMatrix = new Dimension(2,1);
        }
        else // something strange
            return false;

        Point[][] point = new Point[peaksW.length + 1][peaksH.length + 1];
        Rectangle2D.Double[][] blob = new Rectangle2D.Double[peaksW.length + 1]
                                                    [peaksH.length + 1];

        // this loop uses a rotated coord sys and a translated origin
        //  creating a lattice of points

        for (int h = 0; h < peaksH.length; h++)
            for (int w = 0; w < peaksW.length; w++)
            {
                // eqn to find y value of the line of peaks
                double yTemp = (poly.ypoints[2] + peaksH[h] / cos +
                                poly.xpoints[1] * tan + peaksW[w] * tan / cos +
                                poly.ypoints[1] * tan2 - poly.xpoints[2] * tan)
                                / (1 + tan2);
                // Lattice coordinates are truncated to int pixels.
                int yCorner = (int) yTemp;

                // eqn to find x value of the line of peaks
                int xCorner = (int)(poly.xpoints[1] + peaksW[w] / cos -
                                    (yTemp - poly.ypoints[1]) * tan);
                point[w][h] = new Point(xCorner, yCorner);
            }

        // average distance between adjacent lattice points

        double distance = 0;
        int count = 0;

        for (int h = 0; h < peaksH.length; h++)
            for (int w = 0; w < peaksW.length - 1; w++)
            {
                distance += point[w][h].distance(point[w + 1][h]);
                count ++;
            }

        for (int w = 0; w < peaksW.length; w++)
            for (int h = 0; h < peaksH.length - 1; h++)
            {
                distance += point[w][h].distance(point[w][h + 1]);
                count ++;
            }

        // A single peak each way leaves no adjacent pairs. The bounding box then supplies the
        // spacing, for example (100 + 80) / 2 = 90 for a 100 x 80 box.
        if (count == 0)
        {
            // no adjacent points: estimate from the bounding rectangle
            distance = (boundingRect.width + boundingRect.height) / 2;
        }
        else
            distance /= count;

        // distance between adjacent points of intersection on a symbol

        int searchDistance = (int) distance / 10 + 1;

        // get2dArrayMax returns the inner index as x and the outer index as y, matching the [y][x]
        // read here.
        Point cornerSpaceMaxPoint = get2dArrayMax(cornerSpace);
        int cornerSpaceMaxVal =
                cornerSpace[cornerSpaceMaxPoint.y]
                [cornerSpaceMaxPoint.x];

        for (int h = 0; h < peaksH.length; h++)
            for (int w = 0; w < peaksW.length; w++)
            {
                int x = point[w][h].x;
                int y = point[w][h].y;
                Rectangle2D.Double intersect = null;

                // loop will take threshold from 80% to 40% of the maximum
                int threshold = cornerSpaceMaxVal * 4 / 5;
                // For example, a maximum of 250 gives a base of 200, and the thresholds tried are
                // 200, 180, 160, 140, 120 and 100, stopping at the first one that finds pixels.
                for (int t = 10; t >= 5; t--)
                {
                    intersect = getIntersectBlob(threshold * t / 10, x, y,
                                                 boundingRect, searchDistance);
                    if (intersect != null)
                        break;
                }

                if (intersect != null)
                    blob[w][h] = intersect;
            }

        // If we couldn't get a dot, use the average of its neighbours.

        for (int h = 0; h < peaksH.length; h++)
            for (int w = 0; w < peaksW.length; w++)
            {
                // Rows are visited in order, so a blob filled here can serve as a neighbour for
                // later cells. Vertical neighbours count only for interior rows when there are
                // more than two, and horizontal ones likewise. When both are present their
                // averages are averaged again, and the result has zero size.
                if (blob[w][h] == null)
                {
                    Point2D.Double p1 = null;

                    Point2D.Double p2 = null;

                    if ((peaksH.length > 2) && (h > 0) &&
                        (h < peaksH.length - 1))
                        if ((blob[w][h - 1] != null) && (blob[w][h + 1] != null))
                        {
                            p1 = new Point2D.Double(
                                (blob[w][h - 1].x + blob[w][h + 1].x) / 2.0,
                                (blob[w][h - 1].y + blob[w][h + 1].y) / 2.0
                            );
                        }

                    if ((peaksW.length > 2) && (w > 0) &&
                        (w < peaksW.length - 1))
                    if ((blob[w - 1][h] != null) && (blob[w + 1][h] != null))
                        p2 = new Point2D.Double(
                            (blob[w - 1][h].x + blob[w + 1][h].x) / 2.0,
                            (blob[w - 1][h].y + blob[w + 1][h].y) / 2.0
                        );

                    if ((p1 != null) && (p2 != null))
                        blob[w][h] = new Rectangle2D.Double(
                        (p1.x + p2.x) / 2.0, (p1.y + p2.y) / 2.0, 0.0, 0.0);
                    else if (p1 != null)
                        blob[w][h] =
                        new Rectangle2D.Double(p1.x,p1.y,0.0,0.0);
                    else if (p2 != null)
                        blob[w][h] =
                        new Rectangle2D.Double(p2.x,p2.y,0.0,0.0);
                }
            }

        // if we _still_ couldn't get a dot, use the calculated point
        for (int h = 0; h < peaksH.length; h++)
            for (int w = 0; w < peaksW.length; w++)
                if (blob[w][h] == null)
                    blob[w][h] = new Rectangle2D.Double(point[w][h].x,
                                                        point[w][h].y, 0.0, 0.0);

        // must figure out which blob is on which corner
        double minDistance = Double.MAX_VALUE;
        // Finds the closest pair among the four polygon vertices and the four extreme lattice
        // points. minW and minH name the lattice corner and elbowVertex the polygon vertex, with
        // the first of equal distances kept. With one peak each way, all four extremes are
        // point[0][0].
        int minH = -1;
        int minW = -1;
        int elbowVertex = -1;

        for (int vertex = 0; vertex < 4; vertex++)
        {
            Point polyVertex = new Point(poly.xpoints[vertex],poly.ypoints[vertex]);
            if (polyVertex.distance(point[0][0]) < minDistance)
            {
                minDistance = polyVertex.distance(point[0][0]);
                minW = 0;
                minH = 0;
                elbowVertex = vertex;
            }
            if (polyVertex.distance(point[0][peaksH.length - 1]) < minDistance)
            {
                minDistance = polyVertex.distance(point[0][peaksH.length - 1]);
                minW = 0;
                minH = peaksH.length - 1;
                elbowVertex = vertex;
            }
            if (polyVertex.distance(point[peaksW.length - 1][0]) < minDistance)
            {
                minDistance = polyVertex.distance(point[peaksW.length - 1][0]);
                minW = peaksW.length - 1;
                minH = 0;
                elbowVertex = vertex;
            }
            if (polyVertex.distance(point[peaksW.length - 1]
                                         [peaksH.length - 1]) < minDistance)
            {
                minDistance = polyVertex.distance(point[peaksW.length - 1]
                                                            [peaksH.length - 1]);
                minW = peaksW.length - 1;
                minH = peaksH.length - 1;
                elbowVertex = vertex;
            }
        }

        // Build the inner data regions, counting from the corner nearest
        // to a polygon vertex.

        for (int w = 0; w < peaksW.length - 1; w++)
            for (int h = 0; h < peaksH.length - 1; h++)
            {
                // Blob 0 of each region is always the corner on the side of the chosen lattice
                // corner. The other three follow the cell round, with indices mirrored by minW - w
                // or minH - h as needed.
                Rectangle2D.Double[] blobSet = new Rectangle2D.Double[4];

                if (minW == 0 && minH == 0)
                {
                    blobSet[0] = blob[w][h];
                    blobSet[1] = blob[w + 1][h];
                    blobSet[2] = blob[w + 1][h + 1];
                    blobSet[3] = blob[w][h + 1];
                }
                else if (minW == 0 && minH != 0)
                {
                    blobSet[0] = blob[w][minH - h];
                    blobSet[1] = blob[w][minH - h - 1];
                    blobSet[2] = blob[w + 1][minH - h - 1];
                    blobSet[3] = blob[w + 1][minH - h];
                }
                else if (minW != 0 && minH == 0)
                {
                    blobSet[0] = blob[minW - w][h];
                    blobSet[1] = blob[minW - w][h + 1];
                    blobSet[2] = blob[minW - w - 1][h + 1];
                    blobSet[3] = blob[minW - w - 1][h];
                }
                else
                {
                    blobSet[0] = blob[minW - w][minH - h];
                    blobSet[1] = blob[minW - w - 1][minH - h];
                    blobSet[2] = blob[minW - w - 1][minH - h - 1];
                    blobSet[3] = blob[minW - w][minH - h - 1];
                }

                // the first index runs along blob 0 to 3, as the edge regions below assume
                int dw = ((minW == 0) == (minH == 0)) ? h : w;
                // For example, with minW and minH both 0, the cell w = 1, h = 0 is stored as
                // dataRegion[0][1].
                int dh = ((minW == 0) == (minH == 0)) ? w : h;
                dataRegion[dw][dh] = new DataRegion(this, blobSet,
                                                   regionsMatrix, dw, dh);
            }

        // this is where we link the edge blobs with the corner blobs
        if (peaksW.length > 1 && peaksH.length == peaksW.length)
        {
            // right edge:
            for (int h = 0; h < peaksH.length - 1; h++)
            {
                Rectangle2D.Double[] blobSet = new Rectangle2D.Double[4];

                // The new region reuses its neighbour's blobs 3 and 2 as its own blobs 0 and 1.
                // Its outer blobs are found by extending the neighbour's edge lines to the polygon
                // side.
                blobSet[0] = dataRegion
                                 [peaksW.length - 2]
                                 [h].blob[3];
                blobSet[1] = dataRegion[peaksW.length - 2]
                                 [h].blob[2];
                // e1 is the vertex opposite the elbow, (elbowVertex + 2) mod 4, and e2 the next
                // vertex; together they give the polygon side the lines are extended to.
                int e1 = elbowVertex + 2;
                if (e1 > 3)
                    e1 -= 4;
                int e2 = e1;
                if (++e2 > 3)
                    e2 -= 4;

                // intersection of the line through blobs 3 & 0 with the
                // polygon edge
                Point2D.Double intercept =
                    linesIntercept(
                        dataRegion[peaksW.length - 2]
                        [h].blob[3].x,
                        dataRegion[peaksW.length - 2]
                        [h].blob[3].y,
                        dataRegion[peaksW.length - 2]
                        [h].blob[0].x,
                        dataRegion[peaksW.length - 2]
                        [h].blob[0].y,
                        poly.xpoints[e1],
                        poly.ypoints[e1],
                        poly.xpoints[e2],
                        poly.ypoints[e2]);
                blobSet[3] =
                new Rectangle2D.Double(intercept.x, intercept.y, 0.0, 0.0);

                // intersection of the line through blobs 2 & 1 with the
                // polygon edge
                intercept =
                linesIntercept(dataRegion[peaksW.length - 2]
                                 [h].blob[2].x,
                         dataRegion[peaksW.length - 2]
                                 [h].blob[2].y,
                         dataRegion[peaksW.length - 2]
                                 [h].blob[1].x,
                         dataRegion[peaksW.length - 2]
                                 [h].blob[1].y,
                         poly.xpoints[e1],
                         poly.ypoints[e1],
                         poly.xpoints[e2],
                         poly.ypoints[e2]);
                blobSet[2] = new Rectangle2D.Double(intercept.x, intercept.y,
                                                    0.0, 0.0);
                dataRegion[peaksW.length - 1][h] =
                    new DataRegion(this, blobSet, regionsMatrix,
                                       peaksW.length - 1, h);
            }

            // bottom edge:
            for (int w = 0; w < peaksW.length - 1; w++)
            {
                Rectangle2D.Double[] blobSet = new Rectangle2D.Double[4];

                // The new region reuses its neighbour's blobs 1 and 2 as blobs 0 and 3. Its blobs
                // 1 and 2 are where the neighbour's edge lines meet the polygon side from vertex
                // elbow + 1 to elbow + 2.
                blobSet[0] = dataRegion[w][peaksH.length - 2].blob[1];
                blobSet[3] = dataRegion[w][peaksH.length - 2].blob[2];
                int e1 = elbowVertex;
                if (++e1 > 3)
                    e1 -= 4;
                int e2 = e1;
                if (++e2 > 3)
                    e2 -= 4;

                // intersection of the line through blobs 1 & 0 with the
                // polygon edge
                Point2D.Double intercept =
                    linesIntercept(dataRegion[w][peaksH.length - 2].blob[1].x,
                                   dataRegion[w][peaksH.length - 2].blob[1].y,
                                   dataRegion[w][peaksH.length - 2].blob[0].x,
                                   dataRegion[w][peaksH.length - 2].blob[0].y,
                                   poly.xpoints[e1],
                                   poly.ypoints[e1],
                                   poly.xpoints[e2],
                                   poly.ypoints[e2]);
                blobSet[1] = new Rectangle2D.Double(intercept.x,
                                                    intercept.y,
                                                    0.0, 0.0);

                // intersection of the line through blobs 2 & 3 with the
                // polygon edge
                intercept =
                linesIntercept(dataRegion[w][peaksH.length - 2].blob[2].x,
                         dataRegion[w][peaksH.length - 2].blob[2].y,
                         dataRegion[w][peaksH.length - 2].blob[3].x,
                         dataRegion[w][peaksH.length - 2].blob[3].y,
                         poly.xpoints[e1],
                         poly.ypoints[e1],
                         poly.xpoints[e2],
                         poly.ypoints[e2]);
                blobSet[2] = new Rectangle2D.Double(intercept.x, intercept.y,
                                                    0.0, 0.0);
                dataRegion[w][peaksH.length - 1] =
                    new DataRegion(this, blobSet, regionsMatrix,
                                    w, peaksH.length - 1);
            }

            // corner:

            Rectangle2D.Double[] blobSet = new Rectangle2D.Double[4];
            // Three corners come from the adjacent regions' blob 2; the fourth is the polygon
            // vertex opposite the elbow.
            blobSet[0] = dataRegion[peaksW.length - 2][peaksH.length - 2].blob[2];
            blobSet[1] = dataRegion[peaksW.length - 2]
                             [peaksH.length - 1].blob[2];
            blobSet[3] = dataRegion[peaksW.length - 1]
                             [peaksH.length - 2].blob[2];
            int e = elbowVertex + 2;
            if (e > 3)
                e -= 4;
            blobSet[2] = new Rectangle2D.Double(poly.xpoints[e], poly.ypoints[e],
                                                0.0, 0.0);
            dataRegion[peaksW.length - 1]
                     [peaksH.length - 1] =
                new DataRegion(this, blobSet, regionsMatrix,
                                   peaksW.length - 1,
                                   peaksH.length - 1);
        }
        else if (peaksW.length == 1 && peaksH.length == 1)
        {
            // The single region takes the four polygon vertices in cyclic order from the elbow,
            // each given the size of blob[0][0].
            Rectangle2D.Double[] blobSet = new Rectangle2D.Double[4];
            int e = elbowVertex;
            blobSet[0] = new Rectangle2D.Double(poly.xpoints[e], poly.ypoints[e],
                 blob[0][0].width, blob[0][0].height);
            if (++e > 3)
                e -= 4;
            blobSet[1] = new Rectangle2D.Double(poly.xpoints[e], poly.ypoints[e],
                 blob[0][0].width, blob[0][0].height);
            if (++e > 3)
                e -= 4;
            blobSet[2] = new Rectangle2D.Double(poly.xpoints[e], poly.ypoints[e],
                 blob[0][0].width, blob[0][0].height);
            if (++e > 3)
                e -= 4;
            blobSet[3] = new Rectangle2D.Double(poly.xpoints[e], poly.ypoints[e],
                 blob[0][0].width, blob[0][0].height);
            dataRegion[0][0] = new DataRegion(this, blobSet, regionsMatrix,
                                              0, 0);
        } // the (2 x 1) or (1 x 2) case
        else if (((peaksW.length == 2) && (peaksH.length == 1)) ||
                 ((peaksW.length == 1) && (peaksH.length == 2)))
        { // left region:
            // The left region takes the elbow vertex and the next one, plus the midpoints of the
            // two sides leading to the remaining vertices. For example, elbow 3 uses vertices 3
            // and 0 and the midpoints towards 1 and 2. The right region shares those midpoints and
            // takes vertices e2 and e3.
            Rectangle2D.Double[] blobSet = new Rectangle2D.Double[4];
            int e1 = elbowVertex;
            blobSet[0] = new Rectangle2D.Double(poly.xpoints[e1], poly.ypoints[e1],
                 blob[0][0].width, blob[0][0].height);
            if (++e1 > 3)
                e1 -= 4;
            blobSet[1] = new Rectangle2D.Double(poly.xpoints[e1], poly.ypoints[e1],
                 blob[0][0].width, blob[0][0].height);
            if (++e1 > 3)
                e1 -= 4;
            int e2 = e1;
            blobSet[2] = new Rectangle2D.Double((blobSet[1].x +
                    poly.xpoints[e1]) / 2, (blobSet[1].y +
                    poly.ypoints[e1]) / 2, blob[0][0].width,
                    blob[0][0].height);
            if (++e1 > 3)
                e1 -= 4;
            int e3 = e1;
            blobSet[3] = new Rectangle2D.Double((blobSet[0].x + poly.xpoints[e1])
                    / 2, (blobSet[0].y + poly.ypoints[e1]) / 2,
                    blob[0][0].width, blob[0][0].height);
            dataRegion[0][0] = new DataRegion(this, blobSet, regionsMatrix, 0, 0);

            // right region:
            Rectangle2D.Double[] rightSet = new Rectangle2D.Double[4];
            rightSet[0] = new Rectangle2D.Double(blobSet[3].x, blobSet[3].y,
                 blob[0][0].width, blob[0][0].height);
            rightSet[1] = new Rectangle2D.Double(blobSet[2].x, blobSet[2].y,
                 blob[0][0].width, blob[0][0].height);
            rightSet[2] = new Rectangle2D.Double(poly.xpoints[e2],
                 poly.ypoints[e2], blob[0][0].width, blob[0][0].height);
            rightSet[3] = new Rectangle2D.Double(poly.xpoints[e3], poly.ypoints[e3],
                 blob[0][0].width, blob[0][0].height);
            dataRegion[1][0] = new DataRegion(this, rightSet, regionsMatrix, 1, 0);
        }
        else // something strange
            return false;

        return true;
    } // identifyDataRegions()

    /**
     * Scans a square of side 2 * searchDistance + 1 centred on (x, y), in cornerSpace coordinates
     * relative to rect and clipped to the array. Pixels strictly above the threshold are averaged
     * into a centre in image coordinates. The returned width and height are their extent in cells,
     * so x and y are a centre rather than a corner. Returns null when no pixel qualifies.
     */
    private Rectangle2D.Double getIntersectBlob(int threshold, int x, int y,
                                                Rectangle rect,
                                                int searchDistance)
    {
        double xCentre = 0;
        double yCentre = 0;
        int count = 0;
        int xMin = Integer.MAX_VALUE;
        int yMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        int yMax = Integer.MIN_VALUE;

        for (int j = -searchDistance; j <= searchDistance; j++)
            if (((y - rect.y + j >= 0) &&
                 (y - rect.y + j < cornerSpace[0].length)))
                for (int i = -searchDistance; i <= searchDistance; i++)
                {
                    int xCornerSpace = x - rect.x + i;
                    int yCornerSpace = y - rect.y + j;
                    if ((xCornerSpace >= 0) &&
                        (xCornerSpace < cornerSpace.length))
                    {
                        if (cornerSpace[xCornerSpace][yCornerSpace] > threshold)
                        {
                            xCentre += (double)(rect.x + xCornerSpace);
                            yCentre += (double)(rect.y + yCornerSpace);
                            count++;
                            if (xCornerSpace < xMin)
                                xMin = xCornerSpace;
                            if (xCornerSpace > xMax)
                                xMax = xCornerSpace;
                            if (yCornerSpace < yMin)
                                yMin = yCornerSpace;
                            if (yCornerSpace > yMax)
                                yMax = yCornerSpace;
                        }
                    }
                }

        if (count > 0)
        {
            xCentre /= (double)count;
            yCentre /= (double)count;
            return new Rectangle2D.Double(xCentre, yCentre,
                                          xMax - xMin + 1, yMax - yMin + 1);
        }

        return null;
    } // getIntersectBlob()

    /**
     * Keeps the first cell strictly above the running maximum. Since the maximum starts at 0, an
     * array with no positive value yields (0, 0).
     */
    private Point get2dArrayMax(int[][] array)
    {
        int w = array[0].length;
        int h = array.length;
        int max = 0;
        int xMax = 0;
        int yMax = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (array[y][x] > max)
                {
                    max = array[y][x];
                    xMax = x;
                    yMax = y;
                }
        return new Point(xMax, yMax);
    } // get2dArrayMax()

    /**
     * Intersection of the infinite lines through points 1 and 2 and through points 3 and 4, using
     * the determinant form. For example, (0,0)-(2,2) and (0,2)-(2,0) give -8 / -8 = (1, 1).
     * Parallel lines make div zero, so the double division yields infinite or NaN coordinates.
     */
    private Point2D.Double linesIntercept(double x1,double y1,double x2,double y2,
                          double x3,double y3, double x4,double y4)
    {
        double x = (x2 - x1) * (x3 * y4 - x4 * y3) - (x4 - x3) * (x1 * y2 - x2 * y1);
        double y = (y3 - y4) * (x1 * y2 - x2 * y1) - (y1 - y2) * (x3 * y4 - x4 * y3);
        double div =   (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        x /= div;
        y /= div;

        return new Point2D.Double(x, y);
    } // linesIntercept()

} // eof: Symbol.java
