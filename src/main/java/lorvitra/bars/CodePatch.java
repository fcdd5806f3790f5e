package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads one seven-element patch symbol, which is the whole code.
 */
class CodePatch extends CodeAbstract {

	private static final boolean DEBUG = false;
	private static final int BARS_PER_CHAR = 7;

	// Labels for the six patch codes
	private static final String lookupString = "12346T";

	// Map of values to patterns, for easy checking
	private static final int symbol[] = {
		2121111,2111112,2111211,1121211,1111212,1121112
	};

	// Map of pattern to symbol
	private static HashMap barData = null;

	// This is the factor used for calculating the quiet zone distance, which is doubled before use
	private int quietZoneReducer;





	// Construct a new object to read a specific code
	CodePatch(Debarrer debugger, int quietZoneReducer) {
		super(debugger);
		this.quietZoneReducer = quietZoneReducer;
	}

	// Initialise the symbol to value mapping data
	static {
		// Each symbol is seven decimal digits, 2 for a wide element and 1 for a narrow one,
		// matching the key decodeChar builds. The value is the index into lookupString.
		barData = new HashMap();
		for (int i = 0; i < symbol.length; i++) {
			barData.put(new Integer(symbol[i]), new Integer(i));
		}
	}


	
	// Return members of the enum
	int getSymbology() {return 9;}
	/**
	 * A code is exactly one symbol of seven elements.
	 */
	int isValidNumberOfBars(int barsTotal) {if (barsTotal == BARS_PER_CHAR) {return 1;} else {return -1;}}
	boolean isChecksumEnforced() {return false;}
	double getStartWidthRatio() {return 1.0;}
	double getEndWidthRatio() {return 1.0;}


	// Parse a string of bars
	// This is useful at the beginning and end of the scan line
	// The returned value is <= to smallest acquired edge width
	final int parseScanLine(int pos, int row, int barsTotal, int barWidth[], int readDirection, int bwBound) {
		int bar;
		if (barWidth[0] == 0) {bar = 3;} else {bar = 1;}
		int width = barWidth[bar];
		for (int i = 1; i < BARS_PER_CHAR; i++) {
			width += barWidth[bar+i];
		}
		int smallestAdded = Integer.MAX_VALUE;
		int quietZoneFactor = 2 * quietZoneReducer;
		while (bar+BARS_PER_CHAR <= barsTotal) {
			// The symbol needs a quiet gap before it (or to begin at the first bar), and a wide
			// gap after it unless the next entry is the last.
			if ((bar == 1 || barWidth[bar-1] > width/quietZoneFactor) &&
				(bar+BARS_PER_CHAR == barsTotal-1 || barWidth[bar+BARS_PER_CHAR] > width/2))
			{
				int startCode = decodeChar(barWidth, bar, BARS_PER_CHAR, 12);
				if (startCode != INVALID_CODE) {
					// The single symbol marks both ends, so the same window is added as start and
					// as end edge.
					addEdgeScan(pos, row, barWidth, bar, BARS_PER_CHAR, readDirection, startCode, true, bwBound);
					if (width < smallestAdded) {smallestAdded = width;}
					addEdgeScan(pos, row, barWidth, bar, BARS_PER_CHAR, readDirection, startCode, false, bwBound);
					if (width < smallestAdded) {smallestAdded = width;}
				}
			}
			// The window slides by a bar and a space, so it always starts on a bar.
			width -= barWidth[bar]+barWidth[bar+1];
			bar += 2;
			width += barWidth[bar+BARS_PER_CHAR-2]+barWidth[bar+BARS_PER_CHAR-1];
		}
		return smallestAdded;
	}


	// Parse a scan line
	// Return true if reading was successful, false otherwise
	boolean parseScanLine(int barsTotal, int barWidth[], Edge startEdge, Edge endEdge) {
		// A full line is one symbol starting at index 0.
		int code = decodeChar(barWidth, 0, BARS_PER_CHAR, 12);
		if (code != INVALID_CODE) {
			ArrayList codes = new ArrayList(1);
			codes.add(new Integer(code));
			// -1 means there is no check character.
			addScanToBar(codes, -1, startEdge, endEdge);
			return true;
		} else {
			return false;
		}
	}


	// Get the character at the given position
	// If a character is found, then its index into the symbol table is returned; on error -1 is returned
	//  - barWidth are the widths of the bars
	//  - from is the left index into barWidth of the first bar of the letter
	//  - barsToRead is the number of bars to read
	//  - barsToReadWidth is the number of modules that those bars should use
	private final int decodeChar(int barWidth[], int from, int barsToRead, int barsToReadWidth) {

		// Calculate the total width of the bars
		int width = 0;
		for (int i = 0; i < barsToRead; i++) {
			width += barWidth[from+i];
		}
		if (width < 40) return INVALID_CODE;	//ticket too small for bar width ratio calculation
		// The wide/narrow threshold is width over six. Widths 20,10,20,10,10,10,10 sum to 90 and
		// give 15, so the pattern is 2121111, symbol 0, label '1'. Elements under 3 or over 60
		// reject the read.
		int averageWidth = width/(barsToRead-1);

		// Build a pattern representing the bars
		int pattern = 0;
		for (int i = 0; i < barsToRead; i++) {
			pattern *= 10;
			// If the bar is too thin, the pattern is garbage
			if (barWidth[from+i] < averageWidth/4) return INVALID_CODE;
			// If this bar is not above average then set a one into the pattern, and continue
			if (barWidth[from+i] <= averageWidth) {
				pattern++;
				continue;
			}
			// If this bar is above average but too far above average, then the pattern is garbage
			if (barWidth[from+i] > averageWidth*4) return INVALID_CODE;
			// If this bar is above average then set a two into the pattern, and continue
			pattern += 2;
		}

		// Look this pattern up in the map of legal values, and return the index at which it was found, or -1 if it wasn't found
		Object iObj = barData.get(new Integer(pattern));
		if (iObj == null) return INVALID_CODE;	// the pattern was garbage, it wasn't one of the legal ones
		// Return the code
		return ((Integer)iObj).intValue();
	}


	// Make a string from the patch code and return it
	String makeString(String codeString) {
		// The first character holds the raw symbol index 0..5, used as a position in lookupString,
		// so 5 gives "Patch T".
		return "Patch "+lookupString.charAt(codeString.charAt(0));
	}


}
