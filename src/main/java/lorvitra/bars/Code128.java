package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class Code128 extends CodeAbstract
{
	private static final int BARS_PER_CHAR = 6;

	private static final int MODULES_PER_CHAR = 11;

	private static final int START_A = 103;

	private static final int START_C = 105;

	private static final int STOP = 106;

	private static final int SET_A = 0;

	private static final int SET_B = 1;

	private static final int SET_C = 2;

	/**
	 * Each entry is the module widths in order; 2331112 is the stop with its termination bar,
	 * seven widths over 13 modules.
	 */
	private static final int[] symbol = {
		// 0-102 by value, 103-105 start A, B and C, 106 stop with its termination bar: module widths
		212222, 222122, 222221, 121223, 121322, 131222, 122213, 122312, 132212, 221213,
		221312, 231212, 112232, 122132, 122231, 113222, 123122, 123221, 223211, 221132,
		221231, 213212, 223112, 312131, 311222, 321122, 321221, 312212, 322112, 322211,
		212123, 212321, 232121, 111323, 131123, 131321, 112313, 132113, 132311, 211313,
		231113, 231311, 112133, 112331, 132131, 113123, 113321, 133121, 313121, 211331,
		231131, 213113, 213311, 213131, 311123, 311321, 331121, 312113, 312311, 332111,
		314111, 221411, 431111, 111224, 111422, 121124, 121421, 141122, 141221, 112214,
		112412, 122114, 122411, 142112, 142211, 241211, 221114, 413111, 241112, 134111,
		111242, 121142, 121241, 114212, 124112, 124211, 411212, 421112, 421211, 212141,
		214121, 412121, 111143, 111341, 131141, 114113, 114311, 411113, 411311, 113141,
		114131, 311141, 411131, 211412, 211214, 211232, 2331112
	};

	// Keyed by the edge to similar edge distances in modules (bar plus following space, space plus
	// following bar, ...), which ink spread leaves unchanged.
	private static HashMap barData = null;

	private ArrayList codes = new ArrayList();

  private int	quietZoneReducer;

	static
	{
		barData = new HashMap();

		for ( int i = 0; i < symbol.length; i++ )
		{
			String s = Integer.toString( symbol[i] );
			int key = 0;
			// 212222 gives sums 3, 3, 4, 4, 4 and key 33444; the stop's seven widths give six
			// sums.
			for ( int k = 0; k < s.length() - 1; k++ )
			{
				key = key * 10 + ( s.charAt(k) - '0' ) + ( s.charAt(k+1) - '0' );
			}
			barData.put( new Integer(key), new Integer(i) );
		}
	}

	Code128( Debarrer debugger, int quietZoneReducer )
	{
		super( debugger );

		this.quietZoneReducer = quietZoneReducer;
	}

	int getSymbology()
	{
		return 2;
	}

	int isValidNumberOfBars( int barsTotal )
	{
		// start, at least one data character, check character, stop
		if ( barsTotal >= 25 && ( barsTotal % BARS_PER_CHAR == 1 ) )
		{
			return ( barsTotal / BARS_PER_CHAR );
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
      int		bar, width, smallestAdded;
      int		i, quietZoneFactor, startCode, endCode;

      if( barWidth[0] == 0 ) bar = 3;
      else bar = 1;

      width = barWidth[bar];
      // Six runs here; the stop's seventh is not in width.
      for( i=1; i<BARS_PER_CHAR; i++ ) width += barWidth[bar + i];

      smallestAdded = Integer.MAX_VALUE;
      quietZoneFactor = 2 * quietZoneReducer;

			for( ; bar+BARS_PER_CHAR<=barsTotal; width-=barWidth[bar]+barWidth[bar+1], bar+=2, width+=barWidth[bar+BARS_PER_CHAR-2]+barWidth[bar+BARS_PER_CHAR-1] )
			{
					// The run after six is the gap after a start; a stop's trailing quiet zone is
					// the run after its seven.
					if( bar != 1 && barWidth[bar-1] <= width/quietZoneFactor || barWidth[bar+BARS_PER_CHAR] >= width/2 )
					{
							// Could not find preceeding quiet zone

							if( barWidth[bar-1] < width/2 && ( bar+BARS_PER_CHAR+1==barsTotal-1 || barWidth[bar+BARS_PER_CHAR+1] > width/quietZoneFactor ) )
							{
									// Trailing quiet zone found... is it the stop pattern?

									endCode = decodeChar( barWidth, bar, BARS_PER_CHAR+1, MODULES_PER_CHAR+2, STOP, STOP );
									if( endCode == STOP )
									{
											addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR+1, readDirection, endCode, false, bwBound );

											if( width < smallestAdded ) smallestAdded = width;
									}
							}

							continue;
					}

					// Preceeding quiet zone found... is it a start pattern?

					startCode = decodeChar( barWidth, bar, BARS_PER_CHAR, MODULES_PER_CHAR, START_A, START_C );
					if( startCode != INVALID_CODE )
					{
							addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR, readDirection, startCode, true, bwBound );

							if( width < smallestAdded ) smallestAdded = width;
					}
			}

			return smallestAdded;
	}

	boolean parseScanLine( int barsTotal, int barWidth[], Edge start, Edge end )
	{
      int 	bar, code;

      code = decodeChar( barWidth, 0, BARS_PER_CHAR, MODULES_PER_CHAR, START_A, START_C );
      if( code == INVALID_CODE ) return false;

      codes.clear();
      codes.add( new Integer( code ) );

      // Reads six-run characters until seven runs remain for the stop.
      for( bar = BARS_PER_CHAR; barsTotal - bar > BARS_PER_CHAR + 1; bar += BARS_PER_CHAR )
      {
          // Reading data characters and the check character

          code = decodeChar( barWidth, bar, BARS_PER_CHAR, MODULES_PER_CHAR, 0, START_A - 1 );
          // An unreadable data character is kept as 65535 for the vote; only the start and stop
          // fail the scan.
          if( code == INVALID_CODE ) code = 65535;
          codes.add( new Integer( code ) );
      }

      // Fewer than seven runs left means the run count does not fit.
      if( bar != barsTotal - ( BARS_PER_CHAR + 1 ) ) return false;

      code = decodeChar( barWidth, bar, BARS_PER_CHAR + 1, MODULES_PER_CHAR + 2, STOP, STOP );
      if( code != STOP ) return false;

      codes.add( new Integer( code ) );
      addScanToBar( codes, -1, start, end );
      return true;
	}

	private boolean checkSum( String s )
	{
		int 	sum, k;

      // The check character is the start value plus each data character times its position,
      // modulo 103.

      sum = s.charAt(0);
      // Start 104 with data values 10 and 20: 104 + 10 + 40 = 154, and 154 % 103 = 51 must be the
      // check. Positions 1 to length - 3 are data; the last two are check and stop.
      for( k=1; k<s.length()-2; k++ ) sum += k * s.charAt(k);

      return sum % 103 == s.charAt(s.length()-2);
	}

	private final int decodeChar( int barWidth[], int from, int barsToRead, int barsToReadWidth, int rangeStart, int rangeEnd )
	{
      int		width, val, code, pair, e, i;
      Object	found;

			width = 0;
			for( i=0; i<barsToRead; i++ ) width += barWidth[from+i];
			if( width <= 0 ) return INVALID_CODE;

			// Each pair of neighbouring elements, in modules to the nearest whole one

			val = 0;
			for( i=0; i<barsToRead-1; i++ )
			{
				pair = barWidth[from+i] + barWidth[from+i+1];
				// Rounds pair * barsToReadWidth / width: a 12 pixel pair in a 44 pixel character
				// of 11 modules gives (264 + 44) / 88 = 3.
				e = ( 2 * pair * barsToReadWidth + width ) / ( 2 * width );
				if( e < 2 || e > 7 ) return INVALID_CODE;
				val = val * 10 + e;
			}

			code = INVALID_CODE;
      found = barData.get( new Integer(val) );
      if( found != null ) code = ( (Integer)found ).intValue();

      // The range keeps start positions to 103-105, data to 0-102 and the stop to 106.
      if( code>=rangeStart && code<=rangeEnd ) return code;
      return INVALID_CODE;
	}

  String makeString( String raw )
  {
    int			k, i, set, current, fnc4;
    boolean	shift, fnc4Once, fnc4Latch;
    StringBuffer sb;

    if( !checkSum( raw ) ) return null;

    // 103, 104 and 105 give SET_A, SET_B and SET_C, so these constants must stay 0, 1 and 2 in
    // start order.
    set = raw.charAt(0) - START_A;
    shift = fnc4Once = fnc4Latch = false;
    sb = new StringBuffer();

    // Skips the start, and the check and stop at the end.
    for( k=1; k<raw.length() - 2; k++ )
    {
				i = raw.charAt(k);

				// SHIFT reads the one next character in the other of sets A and B
				current = set;
				if( shift ) current = ( set == SET_A ? SET_B : SET_A );
				shift = false;

				if( current == SET_C )
				{
						if( i < 100 )
						{
								sb.append( (char)('0' + i / 10) );
								sb.append( (char)('0' + i % 10) );
						}
						else if( i == 100 ) set = SET_B;
						else if( i == 101 ) set = SET_A;
						else if( k > 1 ) sb.append( (char)29 );
						continue;
				}

				fnc4 = ( current == SET_A ? 101 : 100 );

				if( i < 96 )
				{
						// Set A values 64 to 95 are control codes 0 to 31; otherwise value + 32 is
						// the ASCII code, so 33 gives "A".
						if( current == SET_A && i >= 64 ) i -= 64;
						else i += 32;
						// FNC4 adds 128 to the next data character; two FNC4 in a row add it to all
						// that follow until the next two, and a single one there leaves one out
						if( fnc4Once != fnc4Latch ) i += 128;
						fnc4Once = false;
						sb.append( (char)i );
				}
				else if( i == fnc4 )
				{
						// Two FNC4 in a row toggle the latch, and the second is skipped.
						if( k + 1 < raw.length() - 2 && raw.charAt(k+1) == fnc4 )
						{
								fnc4Latch = !fnc4Latch;
								k++;
						}
						else fnc4Once = true;
				}
				else if( i == 98 )      shift = true;
				else if( i == 99 )      set = SET_C;
				else if( i == 100 )     set = SET_B;
				else if( i == 101 )     set = SET_A;
				else if( i == 102 )
				{
						// FNC1 in first position marks the data format and is not transmitted
						if( k > 1 ) sb.append( (char)29 );
				}
				// FNC2 (97) and FNC3 (96) are not transmitted
    }

    return new String(sb);
  }
}
