/*
 * Decodes eight-digit EAN-style symbols from bar-width runs in two passes. The positional
 * parseScanLine slides a seven-bar window along a scan line and records candidate start and end
 * guards as Edges through addEdgeScan. The edge-pair parseScanLine reads the 43 bars between a
 * matched pair into eight digit codes and files them with addScanToBar. makeString then checks the
 * final digit and converts the codes to text, and the codes list is instance state reused across
 * calls and cleared at each start character.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class CodeEAN8 extends CodeEANabstract {
	
	private static final boolean DEBUG = false;
	
	private final static int CENTER = 11111;
	
	/**
	 * The static block maps these keys to 0-9 for digits, 10-19 for start guards (digit pattern
	 * with three leading 1s), 20-29 for end guards (three trailing 1s) and 30 for the center
	 * pattern.
	 */
	private final static int[] symbol = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};
	private final static int[] symbolStart = {1113211, 1112221, 1112122, 1111411, 1111132,
						  1111231, 1111114, 1111312, 1111213, 1113112};
	private final static int[] symbolEnd = {3211111, 2221111, 2122111, 1411111, 1132111,
						1231111, 1114111, 1312111, 1213111, 3112111};
	private static HashMap barData = null;
	
	static {
		barData = new HashMap ();

		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbol[i]), new Integer (i));
		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbolStart[i]), new Integer (i + 10));
		for (int i = 0; i < 10; i++)
			barData.put (new Integer (symbolEnd[i]), new Integer (i + 20));
		barData.put (new Integer (CENTER), new Integer (30));
	}
	
	private ArrayList codes = new ArrayList ();
	private int quietZoneReducer;
	
	CodeEAN8 (Debarrer debugger, int quietZoneReducer) {
		super (barData, debugger);
		this.quietZoneReducer = quietZoneReducer;
	}
	
	int getSymbology () {return 7;}
	
	int isValidNumberOfBars (int barsTotal) {
		// Only 43 bars are accepted: 7 + 3*4 + 5 + 3*4 + 7.
		if (barsTotal == 43)
			return 8;
		else
			return -1;
	}
	
	boolean isChecksumEnforced () {return true;}
	
	double getStartWidthRatio () {return 6.7;}
	double getEndWidthRatio () {return 6.7;}
	
	final int parseScanLine (int pos, int row, int barsTotal, int[] barWidth, int readDirection, int bwBound) {
		int bar;
		if (barWidth[0] == 0)
			bar = 3;
		else
			bar = 1;
		int width = barWidth[bar];
		for (int i = 1; i < 7; i++)
			width += barWidth[bar + i];
		
		// Use a loop to check each possible alpha position.
		int smallestAdded = Integer.MAX_VALUE;
		// width is the running sum of the seven bars from bar, and it is updated by two bars on
		// each side as the window steps two bars at a time.
		while (bar + 7 <= barsTotal) {
			
			// Check for an end code, else check for a start code.
			int symbWidth = width * 7 / 10;
			// A narrow bar before the window or a wide bar after it makes it an end-guard
			// candidate; otherwise it is tried as a start guard.
			if ((bar != 1 && barWidth[bar - 1] <= symbWidth / quietZoneReducer) ||
			    (barWidth[bar + 7] >= symbWidth)) {
				if ((barWidth[bar - 1] < symbWidth) &&
				    (bar + 7 == barsTotal - 1 ||
				     barWidth[bar + 7] > symbWidth / quietZoneReducer)) {
					// End guards decode to 20-29 and start guards to 10-19, so the code stored in
					// each Edge also shows its kind.
					int endCode = decodeChar (barWidth, bar, 7, 10, 20, 29);
					if (endCode >= 0) {
						addEdgeScan (pos, row, barWidth, bar, 7,
							     readDirection, endCode, false, bwBound);
						if (width < smallestAdded) smallestAdded = width;
					}
				}
			} else {
				int startCode = decodeChar (barWidth, bar, 7, 10, 10, 19);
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
		
		return smallestAdded;
	}
	
	boolean parseScanLine (int barsTotal, int[] barWidth, Edge startEdge, Edge endEdge) {
		int bar = 0;
		// readPos runs 0 for the start guard, 1-3 for the left digits, 4 for the center, 5-7 for
		// the right digits and 8 for the end guard.
		int readPos = 0;
		while (true) {
			if (readPos == 0) {
				int code = decodeChar (barWidth, bar, 7, 10, 10, 19);
				if (code >= 10 && code < 20) {
					bar += 7;
					readPos = 1;
					codes.clear ();
					// Subtracting the start offset stores the digit itself, 0-9.
					codes.add (new Integer (code - 10));
				} else
					break;
			} else if (readPos > 0 && readPos < 4) {
				int code = decodeChar (barWidth, bar, 4, 7, 0, 9);
				if (code >= 0 && code < 10) {
					bar += 4;
					readPos++;
					codes.add (new Integer (code));
				} else
					break;
			} else if (readPos == 4) {
				int code = decodeChar (barWidth, bar, 5, 5, 30, 30);
				if (code == 30) {
					bar += 5;
					readPos++;
				} else
					break;
			} else if (readPos > 4 && readPos < 8) {
				int code = decodeChar (barWidth, bar, 4, 7, 0, 9);
				if (code >= 0 && code < 10) {
					bar += 4;
					readPos++;
					codes.add (new Integer (code));
				} else
					break;
			} else if (readPos == 8) {
				int code = decodeChar (barWidth, bar, 7, 10, 20, 29);
				if (code >= 20) {
						// codes now holds exactly eight values, each 0-9.
						codes.add (new Integer (code - 20));
						addScanToBar (codes, 7, startEdge, endEdge);
						return true;
				} else
					break;
			}
		}
		
		return false;
	}
	
	/**
	 * Digits before the check digit get weights 3, 1, 3, … counting backwards. Example 96385074:
	 * 3*24 + 14 = 86, and 10 - 6 = 4 equals the check digit.
	 */
	private boolean checkSum (String codes) {
		int last = codes.length() - 1;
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
			// The codes stored by parseScanLine are 0-9, so each one maps straight to a digit
			// character.
			int i = encoded.charAt (k);
			sb.append ((char)('0' + i));
		}
		return new String (sb);
	}
}
