package lorvitra.bars;

import java.util.ArrayList;

/**
 * Telepen in ASCII mode: each character is its ASCII code with an even parity bit, eight bits
 * read least significant first over 16 modules. A 1 is a narrow bar and narrow space; zeros come
 * in pairs: 00 is a wide bar and narrow space, 010 a wide bar and wide space, and 01...10 opens
 * and closes with a narrow bar and wide space, with a narrow pair for each 1 between. Wide is
 * three modules.
 */
class CodeTelepen extends CodeAbstract
{
	private static final boolean DEBUG = false;

	private static final int START_GUARD = '_';

	private static final int END_GUARD = 'z';

	// The start runs, and the stop runs up to its last bar, whose narrow space joins the quiet zone
	private static final int START_BARS = 12;

	private static final int END_BARS = 11;

	private ArrayList codes = new ArrayList();

	private int	quietZoneReducer;

	// The run after the character that decodeChar read last
	private int nextBar;

	CodeTelepen( Debarrer debugger, int quietZoneReducer )
	{
		super( debugger );

		this.quietZoneReducer = quietZoneReducer;
	}

	int getSymbology()
	{
		return 13;
	}

	/**
	 * A character has 6 to 16 runs, so the count only has to be odd and hold start, check and
	 * stop; the result is the most characters it could hold.
	 */
	int isValidNumberOfBars( int barsTotal )
	{
		if ( barsTotal >= START_BARS + 6 + END_BARS && barsTotal % 2 == 1 )
		{
			// The least, 29 runs, gives (29 - 23) / 6 + 2 = 3.
			return ( barsTotal - START_BARS - END_BARS ) / 6 + 2;
		}

		return -1;
	}

	boolean isChecksumEnforced()
	{
		return true;
	}

	double getStartWidthRatio()
	{
		return 0.0;
	}

	double getEndWidthRatio()
	{
		return 0.0;
	}

	final int parseScanLine( int pos, int row, int barsTotal, int barWidth[], int readDirection, int bwBound )
	{
		int		bar, width, endWidth, smallestAdded;
		int		i, quietZoneFactor;

		if( barWidth[0] == 0 ) bar = 3;
		else bar = 1;

		smallestAdded = Integer.MAX_VALUE;
		quietZoneFactor = 4 * quietZoneReducer;

		for( ; bar+END_BARS<=barsTotal; bar+=2 )
		{
			for( endWidth=0, i=0; i<END_BARS; i++ ) endWidth += barWidth[bar+i];

			// A start needs its 12 runs inside the line; adding its 12th run to endWidth gives the
			// 16-module start width.
			if( bar+START_BARS<barsTotal && ( bar == 1 || barWidth[bar-1] > endWidth/quietZoneFactor ) )
			{
				// Preceding quiet zone found... is it the start?

				width = endWidth + barWidth[bar+END_BARS];
				// The start spans 16 modules; the stop's 11 runs span 15, its last space lying in
				// the quiet zone.
				if( decodeChar( barWidth, bar, bar+START_BARS, width/16.0 ) == START_GUARD )
				{
					addEdgeScan( pos, row, barWidth, bar, START_BARS, readDirection, START_GUARD, true, bwBound );

					if( width < smallestAdded ) smallestAdded = width;
				}
			}

			if( bar+END_BARS == barsTotal-1 || barWidth[bar+END_BARS] > endWidth/quietZoneFactor )
			{
				// Trailing quiet zone found... is it the stop?

				if( decodeChar( barWidth, bar, bar+END_BARS, endWidth/15.0 ) == END_GUARD )
				{
					addEdgeScan( pos, row, barWidth, bar, END_BARS, readDirection, END_GUARD, false, bwBound );

					if( endWidth < smallestAdded ) smallestAdded = endWidth;
				}
			}
		}

		return smallestAdded;
	}

	boolean parseScanLine( int barsTotal, int barWidth[], Edge start, Edge end )
	{
		int		bar, width, characters, code;
		double	module;

		// The start gives the module; the whole line, 16 modules a character less the stop's
		// last space, then tells the characters and a closer module.

		for( width=0, bar=0; bar<START_BARS; bar++ ) width += barWidth[bar];
		module = width / 16.0;

		for( width=0, bar=0; bar<barsTotal; bar++ ) width += barWidth[bar];
		// The line spans 16 * characters - 1 modules: 639 pixels at module 4 give (159.75 + 1) /
		// 16, about 10.05, so 10.
		characters = (int) Math.round( ( width / module + 1 ) / 16 );
		if( characters < 3 ) return false;
		// For 10 characters over 639 pixels: 639 / 159, about 4.02.
		module = width / ( 16.0 * characters - 1 );

		codes.clear();
		// decodeChar moves nextBar past each character it reads.
		for( bar=0; bar<barsTotal; bar=nextBar )
		{
			code = decodeChar( barWidth, bar, barsTotal, module );
			// Only -1 fails the scan; 65535 stays for the vote.
			if( code < 0 ) return false;
			codes.add( new Integer( code ) );
		}

		if( ( (Integer)codes.get(0) ).intValue() != START_GUARD || ( (Integer)codes.get(codes.size()-1) ).intValue() != END_GUARD ) return false;

		addScanToBar( codes, -1, start, end );
		return true;
	}

	/**
	 * Check is 127 less the sum of the data characters mod 127, and 0 in place of 127.
	 */
	private boolean checkSum( String s )
	{
		int		sum, k;

		for( sum=0, k=1; k<s.length()-2; k++ ) sum += s.charAt(k);

		// Data sum 300: 300 % 127 = 46 and 127 - 46 = 81; a sum that is a multiple of 127 gives 0.
		return ( 127 - sum % 127 ) % 127 == s.charAt( s.length()-2 );
	}

	/**
	 * Reads the character whose runs start at from, a bar, and sets nextBar to the run after it.
	 * Each bar and the space after it make 2, 4 or 6 modules; a space past end counts as narrow.
	 * Returns the character, 65535 when its runs fill 16 modules but give no character with even
	 * parity, and -1 when they don't fill 16 modules.
	 */
	private final int decodeChar( int barWidth[], int from, int end, double module )
	{
		int		bar, space, modules, pair, bits, value, ones;
		boolean	open, bad;

		bits = value = ones = 0;
		open = bad = false;

		for( modules=0, nextBar=from; modules<16; nextBar+=2 )
		{
			if( nextBar >= end ) return INVALID_CODE;

			bar = barWidth[nextBar];
			// The stop's last bar has no space within the line, so a one-module space is assumed.
			space = ( nextBar+1 < end ? barWidth[nextBar+1] : (int) Math.round( module ) );
			// Bar plus space in units of two modules: 2, 4 or 6 modules give 1, 2 or 3.
			pair = (int) Math.round( ( bar + space ) / ( 2 * module ) );
			modules += 2 * pair;

			if( pair == 1 )
			{
				// 1
				value |= 1 << bits++;
				ones++;
			}
			else if( pair == 2 && bar > space && !open )
			{
				// 00
				bits += 2;
			}
			else if( pair == 2 && bar <= space )
			{
				// 01 opens the zero pair, 10 closes it
				if( open ) value |= 1 << bits;
				else value |= 2 << bits;
				bits += 2;
				ones++;
				open = !open;
			}
			else if( pair == 3 && !open )
			{
				// 010
				value |= 2 << bits;
				bits += 3;
				ones++;
			}
			else bad = true;
		}

		// A character overshooting 16, such as a 4-module pair at 14, fails.
		if( modules != 16 ) return INVALID_CODE;
		// Even parity: the count of 1 bits, parity bit included, must be even.
		if( bad || open || bits != 8 || ones % 2 != 0 ) return 65535;

		// Drops the parity bit.
		return value & 127;
	}

	/**
	 * The text between the start and the check character, or null when the check fails.
	 */
	String makeString( String raw )
	{
		if( raw.length() < 3 || !checkSum( raw ) ) return null;

		// Leaves out the start, the check and the stop.
		return raw.substring( 1, raw.length()-2 );
	}
}
