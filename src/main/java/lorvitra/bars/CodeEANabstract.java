package lorvitra.bars;

import java.util.HashMap;

/**
 * Shared decoding for EAN and UPC style symbols. Bar widths become whole module counts, and the
 * sequence of counts is looked up in barData.
 */
abstract class CodeEANabstract extends CodeAbstract {

	private static final boolean DEBUG = false;

	// Map of pattern to character
	private HashMap barData;





	// Construct a new CodeEANabstract object
	CodeEANabstract(HashMap barData, Debarrer debugger) {
		super(debugger);
		this.barData = barData;
	}









	// Arrays for use in decodeChar
	private int scaled[] = new int[10];
	/**
	 * These scratch arrays are reused by every call, so barsToRead must not exceed 10 and calls on
	 * one instance must not overlap.
	 */
	private int adjusted[] = new int[10];
	private int remainders[] = new int[10];

	// Decode a digit at a given position
	// This is used for EAN and UPC tickets
	//  - barWidth are the widths of the bars
	//  - from is the left index into barWidth of the first bar of the letter
	//  - barsToRead is the number of bars to read
	//  - barsToReadWidth is the number of modules that those bars use
	//  - rangeStart and rangeEnd are values the final digit must be between
	// If the character is decoded successfully then the resulting digit is
	//  returned, and otherwise -1 is returned
	// The bars are scaled to module widths, which may be non-integral.
	//  The non-integrality is handled by moving the remainder of the
	//  division to the next bar
	// The module counts of the bars are read as a number and looked up to
	//  obtain the digit
	protected final int decodeChar(int barWidth[], int from, int barsToRead, int barsToReadWidth, int rangeStart, int rangeEnd) {
		int div, rem, place;
		int width = 0;
		int code = 0;
		int value;
		Object obj;

		// Calculate the natural width of a module
		for (int i = 0; i < barsToRead; i++) {
			// Multiplying by barsToReadWidth before dividing by the total keeps module counts in
			// integer arithmetic. Widths 10,20,10,30 read as 7 modules give scaled 70,140,70,210
			// over width 70, i.e. 1,2,1,3 modules. An all-zero run makes width zero and the
			// division throws.
			scaled[i] = barWidth[from+i] * barsToReadWidth;
			width += barWidth[from+i];
		}

		// First try one point of rounding
		// Put the correct modulus in the bars to the right of the decimal
		//  point, and deposit the remainder into the next adjusted box
		for (int i = 0; i < barsToRead; i++) {
			adjusted[i] = scaled[i];
		}
		for (int i = 0; i < barsToRead; i++) {
			div = adjusted[i]/width;
			rem = adjusted[i]%width;
			// Rounding uses the normal convention: if what's remaining is less
			//  than half of a width, then keep the whole number, otherwise
			//  round up
			// However, if that causes a zero-width bar, adjust it up by one
			//  whole module
			if (div == 0 || rem > width/2) {
				div++;
				rem -= width;
			}
			// The first pass's remainders are kept to choose which bar the second pass rounds the
			// other way.
			remainders[i] = rem;
			if (i < barsToRead-1) {
				adjusted[i+1] += rem;
			}
			adjusted[i] = div;
		}

		// Extract the code from the adjusted bars
		place = 1;
		value = 0;
		for (int k = 0; k < barsToRead; k++) {
			// Module counts are packed as decimal digits, first bar most significant, so 1,2,1,3
			// gives key 1213. A count of 10 or more spills into the neighbouring digit.
			value += adjusted[barsToRead-k-1]*place;
			place*= 10;
		}
		obj = barData.get(new Integer(value));
		if (obj != null) {
			code = ((Integer)obj).intValue();
		} else {
			code = INVALID_CODE;
		}

		// Return the code if it is acceptable
		if (code >= rangeStart && code <= rangeEnd) {
			return code;
		}

		// If reading that way fails, try again, with two points of rounding
		// For this, select the middle point with the largest remainder
		// Put the correct modulus in the bars to the right of the decimal
		//  points, and deposit the remainder into the next adjusted box
		// Find one of the most extreme remainders
		int maxPos = 0;
		// Candidates are bars 0 to barsToRead-2. The last bar receives the final carry and is
		// never chosen.
		int maxRem = Math.abs(remainders[0]);
		for (int i = 1; i < barsToRead-1; i++) {
			if (Math.abs(remainders[i]) > maxRem) {
				maxRem = Math.abs(remainders[i]);
				maxPos = i;
			}
		}
		for (int i = 0; i < barsToRead; i++) {
			adjusted[i] = scaled[i];
		}
		for (int i = 0; i < barsToRead; i++) {
			div = adjusted[i]/width;
			rem = adjusted[i]%width;
			// Round the other way at maxPos, normally elsewhere
			if (div == 0) {
				div++;
				rem -= width;
			} else if (i == maxPos) {
				if (rem > width/2) {
				} else {
					div++;
					rem -= width;
				}
			} else {
				if (rem > width/2) {
					div++;
					rem -= width;
				}
			}
			if (i < barsToRead-1) {
				adjusted[i+1] += rem;
			}
			adjusted[i] = div;
		}

		// Extract the code from the adjusted bars
		place = 1;
		value = 0;
		for (int k = 0; k < barsToRead; k++) {
			value += adjusted[barsToRead-k-1]*place;
			place*= 10;
		}
		obj = barData.get(new Integer(value));
		if (obj != null) {
			code = ((Integer)obj).intValue();
		} else {
			code = INVALID_CODE;
		}

		// Return the code if it is acceptable
		if (code >= rangeStart && code <= rangeEnd) {
			return code;
		}

		// If reading that way fails, again, but rounding the other way, starting at the right

		// Put the correct modulus in the bars to the right of the decimal
		//  point, and deposit the remainder into the next adjusted box
		for (int i = 0; i < barsToRead; i++) {
			adjusted[i] = scaled[i];
		}
		// Third pass: the same rounding as the first, but right to left, so the carried error
		// lands in bar 0. remainders is overwritten for the fourth pass.
		for (int i = barsToRead-1; i >= 0; i--) {
			div = adjusted[i]/width;
			rem = adjusted[i]%width;
			if (div == 0 || rem > width/2) {
				div++;
				rem -= width;
			}
			remainders[i] = rem;
			if (i > 0) {
				adjusted[i-1] += rem;
			}
			adjusted[i] = div;
		}


		// Extract the code from the adjusted bars
		place = 1;
		value = 0;
		for (int k = 0; k < barsToRead; k++) {
			value += adjusted[barsToRead-k-1]*place;
			place*= 10;
		}
		obj = barData.get(new Integer(value));
		if (obj != null) {
			code = ((Integer)obj).intValue();
		} else {
			code = INVALID_CODE;
		}

		// Return the code if it is acceptable
		if (code >= rangeStart && code <= rangeEnd) {
			return code;
		}

		// If reading that way fails, again, with two points of rounding from the right
		// Find one of the most extreme remainders
		maxPos = barsToRead-1;
		maxRem = Math.abs(remainders[barsToRead-1]);
		for (int i = barsToRead-1; i > 0; i--) {
			if (Math.abs(remainders[i]) > maxRem) {
				maxRem = Math.abs(remainders[i]);
				maxPos = i;
			}
		}
		for (int i = 0; i < barsToRead; i++) {
			adjusted[i] = scaled[i];
		}
		for (int i = barsToRead-1; i >= 0; i--) {
			div = adjusted[i]/width;
			rem = adjusted[i]%width;
			// Round the other way at maxPos, normally elsewhere
			if (div == 0) {
				div++;
				rem -= width;
			} else if (i == maxPos) {
				if (rem > width/2) {
				} else {
					div++;
					rem -= width;
				}
			} else {
				if (rem > width/2) {
					div++;
					rem -= width;
				}
			}
			if (i > 0) {
				adjusted[i-1] += rem;
			}
			adjusted[i] = div;
		}

		// Extract the code from the adjusted bars
		place = 1;
		value = 0;
		for (int k = 0; k < barsToRead; k++) {
			value += adjusted[barsToRead-k-1]*place;
			place*= 10;
		}
		obj = barData.get(new Integer(value));
		if (obj != null) {
			code = ((Integer)obj).intValue();
		} else {
			code = INVALID_CODE;
		}

		// Return the code if it is acceptable
		if (code >= rangeStart && code <= rangeEnd) {
			return code;
		}

		// All four roundings missed barData or fell outside the range.
		return INVALID_CODE;
	}



}
