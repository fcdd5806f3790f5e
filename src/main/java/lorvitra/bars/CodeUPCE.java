/*
 * Decodes UPC-E symbols from run-length scan lines and expands them to the 12-digit UPC-A form.
 * Static tables map each element-width pattern, counted in modules, to a code. The code's range
 * tells the digit set and whether a guard is attached. A second table maps the A/B parity sequence
 * of six digits to a first and a last digit. The edge-finding parseScanLine slides a window over a
 * line to report possible start and end edges, and the full parseScanLine reads one 33-element
 * symbol into the shared codes list. makeString turns six such codes into a checked string, and
 * decodeChar serves both scan passes by rounding widths to modules and retrying several roundings.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UPC-E short, zero-suppressed EAN.
 */
class CodeUPCE
extends CodeAbstract {

    private static final boolean DEBUG = false;

    /**
     * Each entry writes one digit's four element widths in modules as decimal digits, first
     * element leftmost, so symbolA[3] = 1411 means widths 1,4,1,1. The array index is the digit
     * value.
     */
    private static final long symbolA[] = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};
    /**
     * The A patterns with the three 1-module start-guard elements in front: 7 elements over 10
     * modules, so the guard and the first digit decode as one unit.
     */
    private static final long symbolAstart[] = {1113211, 1112221, 1112122, 1111411, 1111132, 1111231, 1111114, 1111312, 1111213, 1113112};
    /**
     * The A patterns followed by six 1-module guard elements: 10 elements over 13 modules, so the
     * last digit decodes together with the end guard. These exceed int range, hence the long
     * literals.
     */
    private static final long symbolAend[] = {3211111111L, 2221111111L, 2122111111L, 1411111111L, 1132111111L, 1231111111L, 1114111111L, 1312111111L, 1213111111L, 3112111111L};
    /**
     * B-set patterns are the A patterns with their element widths reversed, e.g. symbolA[0] = 3211
     * against symbolB[0] = 1123.
     */
    private static final long symbolB[] = {1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113};
    private static final long symbolBstart[] = {1111123, 1111222, 1112212, 1111141, 1112311, 1111321, 1114111, 1112131, 1113121, 1112113};
    private static final long symbolBend[] = {1123111111L, 1222111111L, 2212111111L, 1141111111L, 2311111111L, 1321111111L, 4111111111L, 2131111111L, 3121111111L, 2113111111L};
    /**
     * Parity sequences of the six digits, O for an A-set digit and E for a B-set one. makeString
     * puts index / 10 (0 for this table, 1 for the next) first in its result and index % 10 last.
     */
    private static final String parityPatternTable0[] = {"EEEOOO", "EEOEOO", "EEOOEO", "EEOOOE", "EOEEOO", "EOOEEO", "EOOOEE", "EOEOEO", "EOEOOE", "EOOEOE"};
    private static final String parityPatternTable1[] = {"OOOEEE", "OOEOEE", "OOEEOE", "OOEEEO", "OEOOEE", "OEEOOE", "OEEEOO", "OEOEOE", "OEOEEO", "OEEOEO"};

    /**
     * Maps a packed width pattern (Long) to its code: 0-9 are A digits, 10-19 B digits, 20-39 the
     * same with the start guard and 40-59 with the end guard. Subtracting 20 or 40 from a guard
     * code gives back the 0-19 digit code.
     */
    private static HashMap barData = null;
    private static HashMap checkData = null;
    /**
     * Maps a six-letter parity string to 0-9 for the first table or 10-19 for the second.
     */
    private static HashMap parityData = null;

    static {
        barData = new HashMap();
        checkData = new HashMap();
        parityData = new HashMap();
        int i;
        for (i = 0; i < 10; i++) {
            barData.put(new Long(symbolA[i]), new Integer(i));
        }
        for (i = 0; i < 10; i++) {
            barData.put(new Long(symbolB[i]), new Integer(i + 10));
        }
        for (i = 0; i < 10; i++) {
            barData.put(new Long(symbolAstart[i]), new Integer(i + 20));
        }
        for (i = 0; i < 10; i++) {
            barData.put(new Long(symbolBstart[i]), new Integer(i + 30));
        }
        for (i = 0; i < 10; i++) {
            barData.put(new Long(symbolAend[i]), new Integer(i + 40));
        }
        for (i = 0; i < 10; i++) {
            barData.put(new Long(symbolBend[i]), new Integer(i + 50));
        }
        for (i = 0; i < 10; i++) {
            parityData.put(parityPatternTable0[i], new Integer(i));
        }
        for (i = 0; i < 10; i++) {
            parityData.put(parityPatternTable1[i], new Integer(i + 10));
        }
    }

    /**
     * Divisor for the quiet-zone tests in the edge scan: an element next to a candidate window
     * counts as a margin once it is wider than a 7-module width divided by this value. A zero here
     * would make those integer divisions throw.
     */
    private int quietZoneReducer;
    /**
     * Codes of the symbol being read by the full parseScanLine; cleared at each start code and
     * passed to addScanToBar once six are collected.
     */
    private ArrayList codes = new ArrayList();

    CodeUPCE(Debarrer debugger, int quietZoneReducer) {
        super(debugger);
        this.quietZoneReducer = quietZoneReducer;
    }

    int getSymbology() {
        return 15;
    }

    /**
     * A UPC-E line has a 3-element start guard, six 4-element digits and a 6-element end guard: 3
     * + 24 + 6 = 33 elements, the only count accepted.
     */
    int isValidNumberOfBars(int barsTotal) {
        if (barsTotal == 33) {
            return 33;
        }
        return -1;
    }

    boolean isChecksumEnforced() {
        return true;
    }

    double getStartWidthRatio() {
        return 5.1;
    }

    double getEndWidthRatio() {
        return (double)51/13;
    }

    /**
     * Scans one run-length line for candidate symbol edges and reports each through addEdgeScan.
     * width1 is the sum of the seven elements from bar, and width2 the sum of the ten elements
     * from bar - 3. Both slide two elements per step, dropping a bar-space pair on the left and
     * adding one on the right. Returns the smallest 7-element window width among reported edges,
     * or Integer.MAX_VALUE if none was reported.
     */
    final int parseScanLine(int pos, int row, int barsTotal, int barWidth[], int readDirection, int bwBound) {
       int width1, width2, smallestAdded, startCode, endCode;
       width2 = 0;
       smallestAdded = Integer.MAX_VALUE;
       // A zero first width moves the scan start from index 1 to 3; stepping by 2 keeps every
       // window on an odd index.
       int bar = (barWidth[0] == 0? 3 : 1);
       width1 = barWidth[bar];
       for (int i = 1; i < 7; i++) {
           width1 += barWidth[bar + i];
       }
       while (bar + 7 <= barsTotal) {
           // width2 needs three elements left of bar, so it is summed in full at bar 3. The
           // guarded subtract and add below leave it alone until then and update it incrementally
           // afterwards.
           if (bar == 3) {
               width2 = 0;
               for (int i = -3; i < 7; i++) {
                   width2 += barWidth[bar + i];
               }
           }
           // A start window spans 10 modules and an end window 13, so both values are the width of
           // 7 modules; a 40-pixel start window gives 40 * 7 / 10 = 28.
           int symbWidth1 = (width1 * 7) / 10;
           int symbWidth2 = (width2 * 7) / 13;
           // This branch treats the window as the tail of an end guard when the element before it
           // is too narrow to be a margin or the element after it is at least 7 modules wide.
           // Otherwise the element before is wide and the one after is not, which fits a start
           // guard. At bar 1 nothing precedes, so only the right-hand test applies.
           if (((bar != 1) && (barWidth[bar - 1] <= symbWidth1/quietZoneReducer)) || (barWidth[bar + 7] >= symbWidth1)) {
               // An end candidate needs the element before the 10-element window to be narrower
               // than 7 modules. After the window it needs either the last element of the line or
               // an element wide enough to be a margin.
               if ((bar > 3) && ((bar + 7) <= barsTotal) && (barWidth[bar - 4] < symbWidth2) && (((bar + 7) == (barsTotal - 1)) || (barWidth[bar + 7] > symbWidth2/quietZoneReducer))) {
                   // Decodes the 10 elements from bar - 3 as 13 modules, accepting only end-guard
                   // codes 40-59.
                   if ((endCode = decodeChar(barWidth, bar - 3, 10, 13, 40, 59)) >= 0) {
                       // The guard is 010101.
                       addEdgeScan(pos, row, barWidth, bar - 3, 10, readDirection, endCode, false, bwBound);
                       if (width1 < smallestAdded) {
                           smallestAdded = width1;
                       }
                   }
               }
           } else {
               // Decodes the 7 elements from bar as 10 modules, accepting only start-guard codes
               // 20-39.
               if ((startCode = decodeChar(barWidth, bar, 7, 10, 20, 39)) >= 0) {
                   addEdgeScan(pos, row, barWidth, bar, 7, readDirection, startCode, true, bwBound);
                   if (width1 < smallestAdded) {
                       smallestAdded = width1;
                   }
               }
           }
           // Slides both windows by one bar-space pair; the new right-hand pair sits at the old
           // bar + 7 and bar + 8.
           width1 -= barWidth[bar] + barWidth[bar + 1];
           if (bar >= 3) {
               width2 -= barWidth[bar - 3] + barWidth[bar - 2];
           }
           bar += 2;
           width1 += barWidth[bar + 5] + barWidth[bar + 6];
           if (bar >= 5) {
               width2 += barWidth[bar + 5] + barWidth[bar + 6];
           }
       }
       return smallestAdded;
    }

    /**
     * Reads a whole symbol from element 0: a start guard with the first digit (7 elements), four
     * plain digits (4 elements each) and the last digit with the end guard (10 elements), 33 in
     * all. Guard codes are reduced to 0-19, so codes holds six digit codes that keep their A/B
     * set. Any group that fails to decode ends the read with false.
     */
    boolean parseScanLine(int barsTotal, int[] barWidth, Edge startEdge, Edge endEdge) {
        int bar = 0;
        int readPos = 0;
        while (true) {
            int code;
            if (readPos == 0) {
                // expecting start code
                code = decodeChar(barWidth, bar, 7, 10, 20, 39);
                if ((code >= 20) && (code < 40)) {
                    bar += 7;
                    readPos = 1;
                    codes.clear();
                    code -= 20;
                    codes.add(new Integer(code));
                    continue;
                }
            } else if ((readPos > 0) && (readPos < 5)) {
                code = decodeChar(barWidth, bar, 4, 7, 0, 19);
                if ((code >= 0) && (code < 20)) {
                    bar += 4;
                    readPos++;
                    codes.add(new Integer(code));
                    continue;
                }
            } else if (readPos == 5) {
                // expecting end code
                code = decodeChar(barWidth, bar, 10, 13, 40, 59);
                if (code >= 40) {
                    code -= 40;
                    codes.add(new Integer(code));
                    addScanToBar(codes, 11, startEdge, endEdge);
                    return true;
                }
            }
            return false;
        }
    }

    /**
    * Very basic checksum test
    * @param encodation UPC-E symbol as filled out by makeString.
    */
    private boolean checkSum(String encodation) {
        // Applies the UPC-A check: digits at even indexes 0-10 weigh 3, those at odd indexes weigh
        // 1, and the twelfth digit must bring the total to a multiple of 10. For 03600029145, 3 *
        // 14 + 16 = 58, so the check digit must be 2.
        int sum1, sum2, val;
        sum1 = sum2 = 0;
        for (int i = 0; i <= 10; i++) {
            val = encodation.charAt(i) - '0';
            if (i % 2 == 0) {
                // odd numbers
                sum1 += val;
            } else {
                // even numbers
                sum2 += val;
            }
        }
        // A sum ending in 0 gives check digit 0 instead of 10, which would not fit one character.
        val = (3 * sum1) + sum2;
        if (val % 10 == 0) {
            val = 0;
        } else {
            val = 10 - (val % 10);
        }
        return encodation.charAt(11) == '0'+val;
    }

    /**
    * Expands the six decoded digits to the 12-digit UPC-A form.
    * The parity pattern gives the number system and the check digit,
    * the last digit selects where the zeros are inserted.
    */
    String makeString(String digits) {
        // Each char of digits carries a raw code value, 0-9 for A-set and 10-19 for B-set digits,
        // not an ASCII digit. The loop moves the set into sbParity and appends the plain digit to
        // sb.
        StringBuffer sb = new StringBuffer();
        StringBuffer sbParity = new StringBuffer();

        for (int i = 0; i < 6; i++) {
            int val = digits.charAt(i);
            if (val >= 10) {
                // B-type (even parity) digit
                val -= 10;
                sbParity.append('E');
            } else {
                sbParity.append('O');
            }
            sb.append(val);
        }

        // A parity sequence found in neither table cannot form a valid symbol, so null is
        // returned.
        Object found = parityData.get(new String(sbParity));
        if (found == null) {
            return null;
        }
        int parityIndex = ((Integer)found).intValue();
        StringBuffer sbResult = new StringBuffer();
        sbResult.append(parityIndex / 10);                   // N_S
        sbResult.append(sb.charAt(0));                       // C_1
        sbResult.append(sb.charAt(1));                       // C_2
        // The sixth digit decides where the zeros go. Decoded digits 1 2 3 4 5 3 give N_S, 1, 2,
        // 3, 00000, 4, 5 and the check digit, twelve digits as in every branch.
        char lastDigit = sb.charAt(5);
        if ((lastDigit == '0') || (lastDigit == '1') || (lastDigit == '2')) {
            sbResult.append(lastDigit);
            sbResult.append("0000"); // filler (mimic UPC-A)
            sbResult.append(sb.charAt(2));                   // C_3
            sbResult.append(sb.charAt(3));                   // C_4
            sbResult.append(sb.charAt(4));                   // C_5
        } else if (lastDigit == '3') {
            sbResult.append(sb.charAt(2));                   // C_3
            sbResult.append("00000"); // filler (mimic UPC-A)
            sbResult.append(sb.charAt(3));                   // C_4
            sbResult.append(sb.charAt(4));                   // C_5
        } else if (lastDigit == '4') {
            sbResult.append(sb.charAt(2));                   // C_3
            sbResult.append(sb.charAt(3));                   // C_4
            sbResult.append("00000"); // filler (mimic UPC-A)
            sbResult.append(sb.charAt(4));                   // C_5
        } else {
            sbResult.append(sb.charAt(2));                   // C_3
            sbResult.append(sb.charAt(3));                   // C_4
            sbResult.append(sb.charAt(4));                   // C_5
            sbResult.append("0000"); // filler (mimic UPC-A)
            sbResult.append(lastDigit);
        }
        sbResult.append(parityIndex % 10);                   // CD
        String encodation = new String(sbResult);
        // The check digit comes from the parity table, so the result is kept only if it agrees
        // with the digit computed from the other eleven.
        if (checkSum(encodation)) {
            return encodation;
        }
        return null;
    }
    
    /**
     * Turns barsToRead element widths into module counts totalling barsToReadWidth, packs them as
     * a decimal number and looks that up in barData; a code outside rangeStart..rangeEnd counts as
     * a miss. Four roundings are tried in turn: left-to-right error carrying, the same with the
     * largest-error element's rounding flipped, right-to-left carrying, and that pass flipped
     * likewise. Returns the first code in range, else INVALID_CODE.
     */
    protected final int decodeChar(int[] barWidth, int from, int barsToRead, int barsToReadWidth, int rangeStart, int rangeEnd) {
        int i;
        int code, rem, maxPos, maxRem;
        int div;
        int width = 0;
        int scaled[] = new int[barsToRead];
        for (i = 0; i < barsToRead; i++) {
            // Scaling by the module count before dividing by the total keeps integer precision:
            // width w becomes w * modules / total.
            scaled[i] = barWidth[from + i] * barsToReadWidth;
            width += barWidth[from + i];
        }
        int adjusted[] = new int[barsToRead];
        int rems[] = new int[barsToRead];
        for (i = 0; i < barsToRead; i++) {
            // adjust for rounding errors
            adjusted[i] = scaled[i];
        }
        // Each element rounds down unless its remainder exceeds half the total width, and never
        // drops below 1 module. The leftover, negative after rounding up, moves to the next
        // element so the module total holds. Widths 3,2,2,6,4,1,2 (total 20, 10 modules) scale to
        // 30,20,20,60,40,10,20; carrying the 10s gives 1,1,1,3,2,1,1, i.e. 1113211, start code 20.
        for (i = 0; i < barsToRead; i++) {
            // adjust the bar amounts the left to right
            div = adjusted[i] / width;
            rem = adjusted[i] % width;
            if ((div == 0) || (rem > (width / 2))) {
                div++;
                rem -= width;
            }
            rems[i] = rem;
            if (i < (barsToRead - 1)) {
                // don't add to last bar
                adjusted[i + 1] += rem;
            }
            adjusted[i] = div;
        }
        Object found;
        long factor = 1;
        long sum = 0;
        // Packs the module counts as decimal digits, first element most significant, the same
        // layout the tables use.
        for (int k = 0; k < barsToRead; k++) {
            sum += (long)adjusted[barsToRead - k - 1] * factor;
            factor *= 10;
        }
        found = barData.get(new Long(sum));
        if (found != null) {
            code = ((Integer)found).intValue();
        } else {
            code = INVALID_CODE;
        }
        if ((code >= rangeStart) && (code <= rangeEnd)) {
            return code;
        }

        // Second try: find the element with the largest remainder magnitude from the first pass.
        // The last element is left out of this search.
        maxPos = 0;
        maxRem = Math.abs(rems[0]);
        for (i = 1; i < barsToRead - 1; i++) {
            if (Math.abs(rems[i]) > maxRem) {
                maxRem = Math.abs(rems[i]);
                maxPos = i;
            }
        }

        for (i = 0; i < barsToRead; i++) {
            // adjust for rounding errors
            adjusted[i] = scaled[i];
        }
        for (i = 0; i < barsToRead; i++) {
            // adjust the bar amounts the left to right
            div = adjusted[i] / width;
            rem = adjusted[i] % width;
            if (div == 0) {
                div++;
                rem -= width;
            } else if (i == maxPos) {
                if (rem <= (width / 2)) {
                    div++;
                    rem -= width;
                }
            } else if (rem > (width / 2)) {
                div++;
                rem -= width;
            }
            if (i < (barsToRead - 1)) {
                // don't add to last bar
                adjusted[i + 1] += rem;
            }
            adjusted[i] = div;
        }
        factor = 1;
        sum = 0;
        for (int k = 0; k < barsToRead; k++) {
            sum += (long)adjusted[barsToRead - k - 1] * factor;
            factor *= 10;
        }
        found = barData.get(new Long(sum));
        if (found != null) {
            code = ((Integer)found).intValue();
        } else {
            code = INVALID_CODE;
        }
        if ((code >= rangeStart) && (code <= rangeEnd)) {
            return code;
        }

        for (i = 0; i < barsToRead; i++) {
            // adjust for rounding errors
            adjusted[i] = scaled[i];
        }
        // Third try: the same rounding, but the error is carried right to left, so the last
        // element rounds first and the first takes the accumulated leftover.
        for (i = barsToRead - 1; i >= 0; i--) {
            // adjust the bar amounts the right to left
            div = adjusted[i] / width;
            rem = adjusted[i] % width;
            if ((div == 0) || (rem > (width / 2))) {
                div++;
                rem -= width;
            }
            rems[i] = rem;
            if (i > 0) {
                // don't add to first bar
                adjusted[i - 1] += rem;
            }
            adjusted[i] = div;
        }
        factor = 1;
        sum = 0;
        for (int k = 0; k < barsToRead; k++) {
            sum += (long)adjusted[barsToRead - k - 1] * factor;
            factor *= 10;
        }
        found = barData.get(new Long(sum));
        if (found != null) {
            code = ((Integer)found).intValue();
        } else {
            code = INVALID_CODE;
        }
        if ((code >= rangeStart) && (code <= rangeEnd)) {
            return code;
        }

        // Fourth try flips the element with the largest remainder from the right-to-left pass;
        // here the first element is left out of the search.
        maxPos = barsToRead - 1;
        maxRem = Math.abs(rems[barsToRead - 1]);
        for (i = barsToRead - 1; i > 0; i--) {
            if (Math.abs(rems[i]) > maxRem) {
                maxRem = Math.abs(rems[i]);
                maxPos = i;
            }
        }

        for (i = 0; i < barsToRead; i++) {
            // adjust for rounding errors
            adjusted[i] = scaled[i];
        }
        for (i = barsToRead - 1; i >= 0; i--) {
            // adjust the bar amounts the right to left
            div = adjusted[i] / width;
            rem = adjusted[i] % width;
            if (div == 0) {
                div++;
                rem -= width;
            } else if (i == maxPos) {
                if (rem <= (width / 2)) {
                    div++;
                    rem -= width;
                }
            } else if (rem > (width / 2)) {
                div++;
                rem -= width;
            }
            if (i > 0) {
                // don't add to first bar
                adjusted[i - 1] += rem;
            }
            adjusted[i] = div;
        }
        factor = 1;
        sum = 0;
        for (int k = 0; k < barsToRead; k++) {
            sum += (long)adjusted[barsToRead - k - 1] * factor;
            factor *= 10;
        }
        found = barData.get(new Long(sum));
        if (found != null) {
            code = ((Integer)found).intValue();
        } else {
            code = INVALID_CODE;
        }
        if ((code >= rangeStart) && (code <= rangeEnd)) {
            return code;
        }
        return INVALID_CODE;
    }
}
