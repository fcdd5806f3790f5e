package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/*

I2/5 encoding:

Numbers:
N N N N N
0 0 1 1 0    0
1 0 0 0 1    1
0 1 0 0 1    2
1 1 0 0 0    3
0 0 1 0 1    4
1 0 1 0 0    5
0 1 1 0 0    6
0 0 0 1 1    7
1 0 0 1 0    8
0 1 0 1 0    9
*/



class CodeI2of5 extends CodeAbstract {

	private static final boolean DEBUG = false;

	/**
	 * Each string marks five elements, 1 wide and 0 narrow, and its index is the digit, so "00110"
	 * is 0.
	 */
	private static final String symbol[] = {
		"00110","10001","01001","11000","00101",
		"10100","01100","00011","10010","01010"
	};

	private static HashMap barData = null;

	// Run-readings are placed into this
	private ArrayList codes;

	// This controls whether the checksum is enforced
	private boolean enforceCheck;

	// This is the factor used for calculating the quiet zone distance, which is doubled before use
	private int quietZoneReducer;





	// Construct an object to read two of five codes
	// The checksum may optionally be enforced
	CodeI2of5(Debarrer debugger, boolean enforceChecksum, int quietZoneReducer) {
		super(debugger);
		codes = new ArrayList();
		enforceCheck = enforceChecksum;
		this.quietZoneReducer = quietZoneReducer;
	}



	// Return members of the enum
	int getSymbology() {return 8;}
	/**
	 * Totals must be 14 start bars, a multiple of 10 middle bars and 13 end bars. The result
	 * counts two digits per middle block, e.g. 37 gives 2 and 47 gives 4.
	 */
	int isValidNumberOfBars(int barsTotal) {if (barsTotal >= 37 && barsTotal%10 == 7) {return (barsTotal-27)/5;} else {return -1;}}
	boolean isChecksumEnforced() {return enforceCheck;}
	double getStartWidthRatio() {return 0.0;}
	double getEndWidthRatio() {return 0.0;}


	// Parse a string of bars
	// This is useful at the beginning and end of the scan line
	// The returned value is <= to the smallest acquired reading width
	final int parseScanLine(int pos, int row, int barsTotal, int barWidth[], int readDirection, int bwBound) {
		int bar;
		if (barWidth[0] == 0) {bar = 3;} else {bar = 1;}
		int width = barWidth[bar];
		for (int i = 1; i < 14; i++) {
			width += barWidth[bar+i];
		}
		int smallestAdded = Integer.MAX_VALUE;
		// quietZoneReducer must be nonzero or the quiet-zone divisions throw. A larger value
		// accepts a narrower quiet zone.
		int quietZoneFactor = 2 * quietZoneReducer;

		// Slide a window along the bars, looking for start and end markers
		while (bar+13 < barsTotal) {

			// Set the number of bars to read
			int barsToRead = 14;

			// The end block is 13 bars, so its width leaves out the window's last bar.
			int endWidth = width-barWidth[bar+13];

			// Look for double-barred start
			if (bar+barsToRead < barsTotal &&
				(bar == 1 || barWidth[bar-1] > width/quietZoneFactor) &&
				barWidth[bar+barsToRead] < width/2)
			{
				// A start needs a gap wider than width/quietZoneFactor before it (or to begin at
				// the first bar) and a following bar under half the window. Passing width skips
				// the recount in decodeChar.
				int startCode = decodeChar(barWidth, bar, barsToRead, 18, width, 256, 511);
				if (startCode != INVALID_CODE) {
					// Only the first digit is kept. Value 10 marks a tie and is dropped, so edge
					// scans carry only decided digits.
					startCode -= 256;
					startCode /= 16;
					if (startCode < 10) {
						addEdgeScan(pos, row, barWidth, bar, barsToRead, readDirection, startCode, true, bwBound);
						if (width < smallestAdded) {smallestAdded = width;}
					}
				}
			}

			// Otherwise look for the end marker
			else if (barWidth[bar-1] < endWidth/2 &&
				(bar+barsToRead-1 == barsTotal-1 ||
				barWidth[bar+barsToRead-1] > endWidth/quietZoneFactor))
			{
				// The end block mirrors the start test: a narrow bar before it, and a quiet gap
				// after it unless it ends the line.
				int endCode = decodeChar(barWidth, bar, barsToRead-1, 18, endWidth, 512, 767);
				if (endCode != INVALID_CODE) {
					endCode -= 512;
					// Only the low nibble is kept, the last digit of the code.
					endCode %= 16;
					if (endCode < 10) {
						addEdgeScan(pos, row, barWidth, bar, barsToRead-1, readDirection, endCode, false, bwBound);
						if (width < smallestAdded) {smallestAdded = width;}
					}
				}
			}

			// The window slides by a bar and a space, so it always starts on a bar and width stays
			// the sum of 14 entries.
			width -= barWidth[bar]+barWidth[bar+1];
			bar += 2;
			width += barWidth[bar+barsToRead-2]+barWidth[bar+barsToRead-1];
		}
		return smallestAdded;
	}


	// Parse a scan line
	// Return true if reading was successful, false otherwise
	boolean parseScanLine(int barsTotal, int barWidth[], Edge startEdge, Edge endEdge) {
		int bar = 0;
		while (true) {
			int code, barsToRead;

			// Look for start marker
			if (bar == 0) {

				// Set the number of bars to read
				barsToRead = 14;
				// -1 makes decodeChar sum the widths itself. The start block spans 18 modules.
				code = decodeChar(barWidth, bar, barsToRead, 18, -1, 256, 511);
				bar += barsToRead;

				if (code >= 256 && code < 512) {

					// codes is reset only when a start block is read.
					codes.clear();
					code -= 256;

					// Place values into the codes array
					int code1 = code/16;
					int code2 = code%16;

					// Mark ambiguous digits as partial
					if (code1 == 10) {code1 = 65535;}
					if (code2 == 10) {code2 = 65535;}

					codes.add(new Integer(code1));
					codes.add(new Integer(code2));

				} else {
					return false;
				}


			// Look for end marker
			} else if (bar+12 == barsTotal-1) {
				// Exactly 13 entries remain here. A total of 14 + 10k + 13, as isValidNumberOfBars
				// requires, makes every block land on this boundary.
				barsToRead = 13;
				code = decodeChar(barWidth, bar, barsToRead, 18, -1, 512, 767);

				if (code >= 512 && code < 768) {

					code -= 512;

					// Place values into the codes array
					int code1 = code/16;
					int code2 = code%16;

					if (code1 == 10) {code1 = 65535;}
					if (code2 == 10) {code2 = 65535;}

					codes.add(new Integer(code1));
					codes.add(new Integer(code2));

					// Determine the position of the checksum character
					int checkCharPos = -1;
					// With the checksum enforced, the last digit read is the check digit.
					if (enforceCheck) {checkCharPos = codes.size()-1;}

					// Add a scan line to the bar
					addScanToBar(codes, checkCharPos, startEdge, endEdge);

					return true;

				} else {
					return false;
				}


			// Otherwise carry on reading
			} else {
				// A middle block is a digit pair over 14 modules with no marker, so its result is
				// 0..255.
				barsToRead = 10;
				code = decodeChar(barWidth, bar, barsToRead, 14, -1, 0, 255);
				bar += barsToRead;

				if (code >= 0 && code < 256) {

					// Place values into the codes array
					int code1 = code/16;
					int code2 = code%16;

					// Mark ambiguous digits as partial
					if (code1 == 10) {code1 = 65535;}
					if (code2 == 10) {code2 = 65535;}

					codes.add(new Integer(code1));
					codes.add(new Integer(code2));

				} else {
					return false;
				}
			}
		}
	}


	// Validate a character using check sum technique
	private boolean checkSum(String s) {
		int even = 0;
		int odd = 0;
		// Characters hold raw digit values, not '0'..'9'. The check digit and every second digit
		// left of it weigh 1, the rest 3. "1236" gives 3*(3+1) + 2 + 6 = 20, valid. An empty
		// string throws.
		int check = s.charAt(s.length()-1);
		for (int i = s.length()-2; i >= 0; i -= 2) {
			even += s.charAt(i);
		}
		for (int i = s.length()-3; i >= 0; i -= 2) {
			odd += s.charAt(i);
		}
		return ((even * 3 + odd + check) % 10 == 0);
	}


	// Initialise the pattern to value mapping data
	static {
		barData = new HashMap();
		for (int i = 0; i < symbol.length; i++) {
			barData.put(symbol[i], new Integer(i));
		}
	}


	// Arrays for use in decodeChar
	private char pattern[] = new char[14];
	private char barPattern[] = new char[5];
	private char spacePattern[] = new char[5];
	private int fattest[] = new int[14];

	// Decodes a character pair at the given position
	// Returns -1 when something went wrong
	// Otherwise it returns the marker in the upper bits, and the two digits as first*16+second in the bottom eight bits
	private final int decodeChar(int barWidth[], int from, int barsToRead, int barsToReadWidth, int width, int rangeStart, int rangeEnd) {

		if (width == -1) {
			// Calculate the total width of the bars
			width = 0;
			for (int i = 0; i < barsToRead; i++) {width += barWidth[from+i];}
		}

		// midSize is 1.5 modules: width 180 over 18 modules gives 15, so a bar under 5 or over 60
		// rejects the block.
		int midSize = (width*3/2) / barsToReadWidth;
		for (int i = 0; i < barsToRead; i++) {
			int w = barWidth[from+i];
			if (w < midSize/3) {return INVALID_CODE;}
			if (w > midSize*4) {return INVALID_CODE;}
		}

		for (int i = 0; i < barsToRead; i++) {
			fattest[i] = barWidth[from+i];
			pattern[i] = '0';
		}

		// Set the number of fat bars we're looking for
		int fatBars = barsToRead==13 ? 3 : 2;	// 13 is the end marker
		int i, j, biggestIndex, biggest=0;

		// Set the fatbars in the pattern
		for (j = 0; j < fatBars; j++) {
			biggestIndex = 0;
			biggest=0;
			for (i = 0; i < barsToRead; i += 2) {
				if (fattest[i] > biggest) {
					biggest = fattest[i];
					biggestIndex = i;
				}
			}
			// Mark the biggestIndex as used
			fattest[biggestIndex] = -1;
			// Record the index of that fat bar into the pattern
			pattern[biggestIndex] = '1';
		}

		// Ensure that the fatbar is a maximum
		boolean evensBad = false;
		// biggest now holds the narrowest bar chosen as wide. An unchosen bar of equal width
		// leaves the split undecided, so the first digit becomes 10.
		for (i = 0; i < barsToRead; i += 2) {
			if (fattest[i] == biggest) {evensBad = true;}
		}


		for (j = 0; j < 2; j++) {
			biggestIndex = 0;
			biggest=0;
			for (i = 1; i < barsToRead; i += 2) {
				if (fattest[i] > biggest) {
					biggest = fattest[i];
					biggestIndex = i;
				}
			}
			// Mark the biggestIndex as used
			fattest[biggestIndex] = -1;
			// Record the index of that bar into the pattern
			pattern[biggestIndex] = '1';
		}

		// Ensure the fatbar is a maximum
		boolean oddsBad = false;
		// The same tie test for spaces, which decide the second digit.
		for (i = 1; i < barsToRead; i += 2) {
			if (fattest[i] == biggest) {oddsBad = true;}
		}

		// Compact the bar-pattern array
		if (barsToRead == 14) {
			// Make sure 0000 is at the beginning
			for (i = 0; i < 4; i++) {
				if (pattern[i] != '0') {
					return INVALID_CODE;
				}
			}
			// Drop the four leading start bars
			for (i = 4; i < 14; i++) {
				pattern[i-4] = pattern[i];
			}

		// Check the end mark is "100"
		} else if (barsToRead == 13) {
			// The end marker must read wide, narrow, narrow.
			if (pattern[10] != '1' || pattern[11] != '0' || pattern[12] != '0') {return INVALID_CODE;}
		}


		// Split the pattern array into the even and odd positions
		for (i = 0; i < 10; i += 2) {
			// Bars (even positions) carry the first digit, spaces (odd) the second.
			barPattern[i/2] = pattern[i];
			spacePattern[i/2] = pattern[i+1];
		}


		// Convert the patterns to characters
		String s1 = new String(barPattern);
		String s2 = new String(spacePattern);

		int c1, c2;

		if (evensBad) {
			c1 = 10;
		} else {
			Object iObj = barData.get(s1);
			if (iObj == null) {
				return INVALID_CODE;
			} else {
				c1 = ((Integer)iObj).intValue();
			}
		}

		if (oddsBad) {
			c2 = 10;
		} else {
			Object iObj = barData.get(s2);
			if (iObj == null) {
				return INVALID_CODE;
			} else {
				c2 = ((Integer)iObj).intValue();
			}
		}

		// Calculate the composite code
		int resultPair = c1*16+c2;

		// Determine if this processed reading gives a marker
		if (barsToRead == 14) {
			resultPair += 256;
		} else if (barsToRead == 13) {
			resultPair += 512;
		}

		return resultPair;
	}


	// Make a string from the digit codes and return it
	// Returns null if the checksum is enforced and is invalid
	String makeString(String codeString) {
		String code;
		if (!enforceCheck || checkSum(codeString)) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < codeString.length(); i++) {
				int j = codeString.charAt(i);
				// Characters hold digit values 0..9, and adding 48 gives '0'..'9'.
				sb.append((char)(48+j));
			}
			code = new String(sb);
		} else {
			code = null;    // check sum error
		}
		return code;
	}


}
