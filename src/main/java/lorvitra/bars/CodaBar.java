package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class CodaBar extends CodeAbstract
{
	private static final boolean DEBUG = false;

	// Seven elements and the gap after them
	private static final int BARS_PER_CHAR = 8;

	// Values 16 to 19 are the start and stop characters A to D
	private static final int FIRST_GUARD = 16;

	private static final String characters = "0123456789-$:/.+ABCD";

	/**
	 * Each entry's digits are the seven element widths in order, the same number decodeChar
	 * builds; the index is the character's value and its place in characters.
	 */
	private static final int[] symbol = {
		// 0-9, - $ : / . +, A B C D: bar and space widths, 2 = wide
		1111122, 1111221, 1112112, 2211111, 1121121, 2111121, 1211112, 1211211, 1221111, 2112111,
		1112211, 1122111, 2111212, 2121112, 2121211, 1121212,
		1122121, 1212112, 1112122, 1112221
	};

	private static HashMap barData = null;

	static
	{
		barData = new HashMap();

		for ( int i = 0; i < symbol.length; i++ )
		{
			barData.put( new Integer(symbol[i]), new Integer(i) );
		}
	}

	private ArrayList codes = new ArrayList();

	private int	quietZoneReducer;

	CodaBar( Debarrer debugger, int quietZoneReducer )
	{
		super( debugger );

		this.quietZoneReducer = quietZoneReducer;
	}

	int getSymbology()
	{
		return 0;
	}

	/**
	 * Start, one character at least and stop, eight runs each less the last gap: 23 gives 3.
	 */
	int isValidNumberOfBars( int barsTotal )
	{
		if ( barsTotal > BARS_PER_CHAR * 2 && ( barsTotal % BARS_PER_CHAR == BARS_PER_CHAR - 1 ) )
		{
			return ( barsTotal / BARS_PER_CHAR ) + 1;
		}

		return -1;
	}

	boolean isChecksumEnforced()
	{
		return false;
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
		int		bar, width, smallestAdded;
		int		i, quietZoneFactor, code;

		// Candidates start at odd indices and step by two; with an empty first run the first
		// candidate is index 3.
		if( barWidth[0] == 0 ) bar = 3;
		else bar = 1;

		// width is the sum of the candidate's seven elements, kept as a running sum.
		width = barWidth[bar];
		for( i=1; i<BARS_PER_CHAR-1; i++ ) width += barWidth[bar + i];

		smallestAdded = Integer.MAX_VALUE;
		// A quiet zone must pass width / (4 * quietZoneReducer): for a 40 pixel character and
		// reducer 1, more than 10 pixels.
		quietZoneFactor = 4 * quietZoneReducer;

		// Each step drops the window's first two elements and adds the two that follow it.
		for( ; bar+BARS_PER_CHAR-1<=barsTotal; width-=barWidth[bar]+barWidth[bar+1], bar+=2, width+=barWidth[bar+BARS_PER_CHAR-3]+barWidth[bar+BARS_PER_CHAR-2] )
		{
			// A start or stop character is one of A to D; both ends of a symbol carry one.

			code = decodeChar( barWidth, bar );
			if( code < FIRST_GUARD || code > FIRST_GUARD + 3 ) continue;

			if( ( bar == 1 || barWidth[bar-1] > width/quietZoneFactor ) && barWidth[bar+BARS_PER_CHAR-1] < width/2 )
			{
				// Preceding quiet zone and a narrow gap after: a start

				addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR-1, readDirection, code, true, bwBound );

				if( width < smallestAdded ) smallestAdded = width;
			}
			else if( barWidth[bar-1] < width/2 && ( bar+BARS_PER_CHAR-1==barsTotal-1 || barWidth[bar+BARS_PER_CHAR-1] > width/quietZoneFactor ) )
			{
				// A narrow gap before and a trailing quiet zone: a stop

				addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR-1, readDirection, code, false, bwBound );

				if( width < smallestAdded ) smallestAdded = width;
			}
		}

		// The narrowest guard found, or Integer.MAX_VALUE when none.
		return smallestAdded;
	}

	boolean parseScanLine( int barsTotal, int barWidth[], Edge start, Edge end )
	{
		int		bar, code;

		code = decodeChar( barWidth, 0 );
		if( code < FIRST_GUARD || code > FIRST_GUARD + 3 ) return false;

		codes.clear();
		codes.add( new Integer( code ) );

		for( bar=BARS_PER_CHAR; bar<barsTotal-BARS_PER_CHAR; bar+=BARS_PER_CHAR )
		{
			// A start or stop character inside the symbol means a bad scan

			code = decodeChar( barWidth, bar );
			// Reads as (code >= FIRST_GUARD && code != 65535) || code < 0: guards and patterns
			// with no wide element fail the scan, while 65535 stays as an unreadable character for
			// the vote.
			if( code >= FIRST_GUARD && code != 65535 || code < 0 ) return false;
			codes.add( new Integer( code ) );
		}

		code = decodeChar( barWidth, bar );
		if( code < FIRST_GUARD || code > FIRST_GUARD + 3 ) return false;
		codes.add( new Integer( code ) );

		addScanToBar( codes, -1, start, end );
		return true;
	}

	/**
	 * The value of the seven elements at from: an element is wide when it passes the middle of the
	 * narrowest and the widest. 65535 for a pattern not in the table, -1 when none is wide.
	 */
	private final int decodeChar( int barWidth[], int from )
	{
		int		i, narrowest, widest, pattern;
		Object	found;

		narrowest = widest = barWidth[from];
		for( i=1; i<BARS_PER_CHAR-1; i++ )
		{
			if( barWidth[from+i] < narrowest ) narrowest = barWidth[from+i];
			if( barWidth[from+i] > widest ) widest = barWidth[from+i];
		}

		// The widest must reach 1.5 times the narrowest: widths 4 and 5 give 10 < 12 and fail.
		if( 2 * widest < 3 * narrowest ) return INVALID_CODE;

		for( pattern=0, i=0; i<BARS_PER_CHAR-1; i++ )
		{
			// With narrowest 3 and widest 7 the middle is 5, so a width of 6 (12 > 10) counts as
			// wide.
			pattern = pattern * 10 + ( 2 * barWidth[from+i] > narrowest + widest ? 2 : 1 );
		}

		found = barData.get( new Integer(pattern) );
		if( found == null ) return 65535;

		return ( (Integer)found ).intValue();
	}

	/**
	 * The characters read, start and stop included.
	 */
	String makeString( String raw )
	{
		int		k;
		StringBuffer sb = new StringBuffer();

		// raw holds values 0 to 19, used as indices; start and stop come out as A to D.
		for( k=0; k<raw.length(); k++ ) sb.append( characters.charAt( raw.charAt(k) ) );

		return new String(sb);
	}
}
