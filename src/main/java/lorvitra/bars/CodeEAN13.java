/*
 * Decodes thirteen-digit EAN-style symbols from bar-width runs in two passes. The positional
 * parseScanLine slides a seven-bar window along a scan line and records candidate start and end
 * guard characters as Edges through addEdgeScan. The edge-pair parseScanLine then reads the 59
 * bars between a matched pair, recovers the leading digit from the A/B parity of the first six
 * characters, and files the codes with addScanToBar. makeString later verifies the check digit and
 * turns the stored codes into decimal text, and the codes list is instance state cleared at every
 * start character.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class CodeEAN13 extends CodeEANabstract {
	
	private static final boolean DEBUG = false;
	
	private final static int CENTER = 11111;
	
	/**
	 * Each start entry is the matching A or B entry with three leading 1s, and each end entry is
	 * the A entry followed by three 1s. The static block maps them to the bands 0-9 (A), 10-19
	 * (B), 20-29 and 30-39 (start), 40-49 (end) and 50 (center), and the parsers tell kinds apart
	 * by these bands.
	 */
	private final static int[] symbolA = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};
	private final static int[] symbolAstart = {1113211, 1112221, 1112122, 1111411, 1111132,
						   1111231, 1111114, 1111312, 1111213, 1113112};
	private final static int[] symbolAend = {3211111, 2221111, 2122111, 1411111, 1132111,
						 1231111, 1114111, 1312111, 1213111, 3112111};
	private final static int[] symbolB = {1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113};
	private final static int[] symbolBstart = {1111123, 1111222, 1112212, 1111141, 1112311,
						   1111321, 1114111, 1112131, 1113121, 1112113};
	/**
	 * Parity of the six left characters, indexed by the leading digit; flagData inverts it, so
	 * "AABABB" yields 1.
	 */
	private final static String[] firstFlagEnc = {"AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB",
						      "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"};
	private static HashMap barData = null;
	private static HashMap flagData = null;
	
	static {
		barData = new HashMap ();
		flagData = new HashMap ();
		
		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbolA[i]), new Integer (i));
		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbolB[i]), new Integer (i + 10));
		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbolAstart[i]), new Integer (i + 20));
		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbolBstart[i]), new Integer (i + 30));
		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbolAend[i]), new Integer (i + 40));
		barData.put (new Integer (CENTER), new Integer (50));
		
		for (int i = 0; i < 10; i++)
			flagData.put (firstFlagEnc[i], new Integer (i));
	}
	
	private ArrayList codes = new ArrayList ();
	private int quietZoneReducer;
	
	CodeEAN13 (Debarrer debugger, int quietZoneReducer) {
		super (barData, debugger);
		this.quietZoneReducer = quietZoneReducer;
	}
	
	int getSymbology () {return 6;}
	
	int isValidNumberOfBars (int barsTotal) {
		if (barsTotal == 59)
			return 59;
		else
			return -1;
	}
	
	boolean isChecksumEnforced () {return true;}
	
	double getStartWidthRatio () {return 19. / 2.;}
	double getEndWidthRatio () {return 19. / 2.;}
	
	final int parseScanLine (int pos, int row, int barsTotal, int[] barWidth,
				 int readDirection, int bwBound) {
		int bar;
		// A zero first width starts the first window two bars further along.
		if (barWidth[0] == 0)
			bar = 3;
		else
			bar = 1;
		int width = barWidth[bar];
		for (int i = 1; i < 7; i++)
			width += barWidth[bar + i];
		
		// Use a loop to check each possible alpha position.
		int smallestAdded = Integer.MAX_VALUE;
		// Each window covers seven bars from an odd index and also reads barWidth[bar - 1] and
		// barWidth[bar + 7], so the array must hold entries up to barsTotal.
		while (bar + 7 <= barsTotal) {
			
			// Check for an end code, else check for a start code.
			int symbWidth = width * 7 / 10;
			// A narrow bar before the window or a wide bar after it makes this an end-guard
			// candidate; otherwise it is tried as a start guard. Example: width 70 gives symbWidth
			// 49, and with quietZoneReducer 4 the narrow limit is 49 / 4 = 12.
			if ((bar != 1 && barWidth[bar - 1] <= symbWidth / quietZoneReducer) ||
			    (barWidth[bar + 7] >= symbWidth)) {
				if ((barWidth[bar - 1] < symbWidth) &&
				    (bar + 7 == barsTotal - 1 ||
				     barWidth[bar + 7] > symbWidth / quietZoneReducer)) {
					int endCode = decodeChar (barWidth, bar, 7, 10, 40, 49);
					if (endCode >= 0) {
						addEdgeScan (pos, row, barWidth, bar, 7,
							     readDirection, endCode, false, bwBound);
						if (width < smallestAdded) smallestAdded = width;
					}
				}
			} else {
				int startCode = decodeChar (barWidth, bar, 7, 10, 20, 39);
				if (startCode >= 0) {
					addEdgeScan (pos, row, barWidth, bar, 7, 
						     readDirection, startCode, true, bwBound);
					if (width < smallestAdded) smallestAdded = width;
				}
			}
			
			// Shift past a pair of bars and re-calculate the width.
			width -= barWidth[bar] + barWidth[bar + 1];
			bar += 2;
			width += barWidth[bar + 5] + barWidth[bar + 6];
		}
		
		// Smallest seven-bar width among windows that produced an Edge, or Integer.MAX_VALUE if
		// none did.
		return smallestAdded;
	}
	
	boolean parseScanLine (int barsTotal, int[] barWidth, Edge startEdge, Edge endEdge) {
		// readPos 6 consumes 5 bars, and the totals 7 + 5*4 + 5 + 5*4 + 7 = 59 match
		// isValidNumberOfBars.
		int bar = 0;
		
		// readPos goes through the values:
		// 0	start character,
		// 1-5	first 5 digits,
		// 6	center pattern,
		// 7-11	second 5 digits,
		// 12	end character
		int readPos = 0;
		while (true) {
			if (readPos == 0) {
				int code = decodeChar (barWidth, bar, 7, 10, 20, 39);
				if (code >= 20 && code < 40) {
					bar += 7;
					readPos = 1;
					codes.clear ();
					// Subtracting 20 keeps a B-parity start in 10-19, so the parity test at
					// readPos 12 still sees it.
					codes.add (new Integer (code - 20));
				} else
					break;
			} else if (readPos > 0 && readPos < 6) {
				int code = decodeChar (barWidth, bar, 4, 7, 0, 19);
				if (code >= 0 && code < 20) {
					bar += 4;
					readPos++;
					codes.add (new Integer (code));
				} else
					break;
			} else if (readPos == 6) {
				int code = decodeChar (barWidth, bar, 5, 5, 50, 50);
				if (code == 50) {
					bar += 5;
					readPos++;
				} else
					break;
			} else if (readPos > 6 && readPos < 12) {
				// Right-half characters accept only A codes 0-9.
				int code = decodeChar (barWidth, bar, 4, 7, 0, 9);
				if (code >= 0 && code < 10) {
					bar += 4;
					readPos++;
					codes.add (new Integer (code));
				} else
					break;
			} else if (readPos == 12) {
				int code = decodeChar (barWidth, bar, 7, 10, 40, 49);
				if (code >= 40) {
					codes.add (new Integer (code - 40));
					
					StringBuffer sb = new StringBuffer ();
					for (int k = 0; k < 6; k++)
						sb.append (((Integer)codes.get (k)).intValue() >= 10 ? "B" : "A");
					String s = new String (sb);
					if (flagData.get (s) != null) {
						// Putting the leading digit first gives 13 codes.
						codes.add (0, flagData.get (s));
						
						addScanToBar (codes, 12, startEdge, endEdge);
						
						return true;
					} else
						break;
				} else
					break;
			}
		}
		
		return false;
	}
	
	/**
	 * Digits before the check digit get weights 3, 1, 3, … counting backwards, after the B offset
	 * of 10 is removed. Example 4006381333931: 3*23 + 20 = 89, and 10 - 9 = 1 equals the check
	 * digit.
	 */
	private boolean checkSum (String codes) {
		int last = codes.length () - 1;
		int check = codes.charAt (last);
		int sum = 0;
		for (int k = last - 1; k >= 0; k -= 2) {
			int adjust = codes.charAt (k);
			if (adjust >= 10) adjust -= 10;
			sum += adjust * 3;
		}
		for (int k = last - 2; k >= 0; k -= 2) {
			int adjust = codes.charAt (k);
			if (adjust >= 10) adjust -= 10;
			sum += adjust;
		}
		if (10 - (sum % 10) == check || (check == 0 && (sum % 10) == 0))
			return true;
		else
			return false;
	}
	
	String makeString (String encoded) {
		if (!checkSum (encoded))
			return null;
		
		StringBuffer sb = new StringBuffer ();
		for (int k = 0; k < encoded.length (); k++) {
			int i = encoded.charAt (k);
			if (i >= 10)
				i -= 10;
			sb.append ((char) ('0' + i));
		}
		return new String (sb);
	}
}
