/*
 * Decodes Code 93 characters from scans of alternating element widths, where each character has
 * six elements and the stop character has seven. The position-based parseScanLine slides a
 * six-element window looking for quiet zones and reports start or stop characters through
 * addEdgeScan. The whole-scan parseScanLine reads the start, data and stop characters into the
 * shared codes list and passes them to addScanToBar. decodeChar converts raw widths into module
 * counts, trying up to four roundings until the value falls in the requested range. makeString
 * verifies the two check characters and expands shift pairs into text.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class Code93 extends CodeAbstract
{
	private static final boolean DEBUG = false;

	private static final int BARS_PER_CHAR = 6;

	private static final int START_GUARD = 47;

	private static final int END_GUARD = 48;

	/**
	 * Each entry gives the module width of every element as decimal digits. Ordinary characters
	 * have six elements totalling nine modules, and the last entry has seven elements totalling
	 * ten. The index is the character value.
	 */
	private static final int[] symbol = {
		// 0-46 by value, 47 start, 48 stop with its termination bar: module widths
		131112, 111213, 111312, 111411, 121113, 121212, 121311, 111114, 131211, 141111,
		211113, 211212, 211311, 221112, 221211, 231111, 112113, 112212, 112311, 122112,
		132111, 111123, 111222, 111321, 121122, 131121, 212112, 212211, 211122, 211221,
		221121, 222111, 112122, 112221, 122121, 123111, 121131, 311112, 311211, 321111,
		112131, 113121, 211131, 121221, 312111, 311121, 122211, 111141, 1111411
	};

	/**
	 * Maps a width pattern back to its index; it is built once at class load by the static block
	 * below.
	 */
	private static HashMap barData = null;

	/**
	 * Holds the values of the scan being read. It is shared across calls on this instance and
	 * cleared when a start character is accepted.
	 */
	private ArrayList codes = new ArrayList();

  private boolean enforceCheck;
  private int	quietZoneReducer;

	static
	{
		barData = new HashMap();

		for ( int i = 0; i < symbol.length; i++ )
		{
			barData.put( new Integer(symbol[i]), new Integer(i) );
		}
	}

	Code93( Debarrer debugger, boolean enforceChecksum, int quietZoneReducer )
	{
		super( debugger );

		enforceCheck = enforceChecksum;
		this.quietZoneReducer = quietZoneReducer;
	}

	int getSymbology()
	{
		return 4;
	}

	/**
	 * Start and data characters take six elements each and the stop takes seven, so a valid count
	 * is 6n+1, where n includes start and stop. For example, 25 elements gives 4 characters: a
	 * start, two data characters and the stop. The minimum, 19, allows one character in between.
	 */
	int isValidNumberOfBars( int barsTotal )
	{
		if ( barsTotal >= 19 && ( barsTotal % BARS_PER_CHAR == 1 ) )
		{
			return ( barsTotal / BARS_PER_CHAR );
		}

		return -1;
	}

	boolean isChecksumEnforced()
	{
		return enforceCheck;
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

      // A zero first width moves the first window two elements later, to index 3, keeping the same
      // element parity.
      if( barWidth[0] == 0 ) bar = 3;
      else bar = 1;

      width = barWidth[bar];
      for( i=1; i<BARS_PER_CHAR; i++ ) width += barWidth[bar + i];

      smallestAdded = Integer.MAX_VALUE;
      // A gap is a quiet zone only if it is wider than width/quietZoneFactor; with
      // quietZoneReducer 1 and a 90-unit window, it must exceed 45.
      quietZoneFactor = 2 * quietZoneReducer;

			// The window slides by two elements, and the six-element width sum is updated by
			// dropping two widths and adding two.
			for( ; bar+BARS_PER_CHAR<=barsTotal; width-=barWidth[bar]+barWidth[bar+1], bar+=2, width+=barWidth[bar+BARS_PER_CHAR-2]+barWidth[bar+BARS_PER_CHAR-1] )
			{
					// The preceding-gap test is skipped when bar is 1. A following element at
					// least half the window's width also rules out a start.
					if( bar != 1 && barWidth[bar-1] <= width/quietZoneFactor || barWidth[bar+BARS_PER_CHAR] >= width/2 )
					{
							// Could not find preceeding quiet zone

							if( barWidth[bar-1] < width/2 && ( bar+BARS_PER_CHAR+1==barsTotal-1 || barWidth[bar+BARS_PER_CHAR+1] > width/quietZoneFactor ) )
							{
									// Trailing quiet zone found... is it a guard we know of?

									endCode = decodeChar( barWidth, bar, BARS_PER_CHAR+1, 10, END_GUARD, END_GUARD );
									// For a stop, the seven elements from bar are decoded against
									// ten modules, while the quiet-zone tests above still use the
									// six-element window width.
									if( endCode == END_GUARD )
									{
											addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR+1, readDirection, endCode, false, bwBound );

											if( width < smallestAdded ) smallestAdded = width;
									}
							}

							continue;
					}

					// Preceeding quiet zone found... is it a guard we know of?

					startCode = decodeChar( barWidth, bar, BARS_PER_CHAR, 9, START_GUARD, START_GUARD );
					// A start is decoded over six elements and nine modules and must equal
					// START_GUARD.
					if( startCode == START_GUARD )
					{
							addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR, readDirection, startCode, true, bwBound );

							if( width < smallestAdded ) smallestAdded = width;
					}
			}

			// Narrowest window that yielded an edge, or Integer.MAX_VALUE if none did.
			return smallestAdded;
	}

	boolean parseScanLine( int barsTotal, int barWidth[], Edge start, Edge end )
	{
      int 	bar, readPos, code;

      bar = readPos = 0;
			while( true )
      {
          // The first character read must be START_GUARD or the scan is rejected.
          if( readPos++ == 0 )
          {
              // Looking for start guard

              code = decodeChar( barWidth, bar, BARS_PER_CHAR, 9, START_GUARD, START_GUARD );
              bar += BARS_PER_CHAR;
              if( code == START_GUARD )
              {
                  codes.clear();
                  codes.add( new Integer( code ) );
              }
              else return false;
          }
          else if( barsTotal - bar > BARS_PER_CHAR + 1 )
          {
              // Reading non-terminating characters

              code = decodeChar( barWidth, bar, BARS_PER_CHAR, 9, 0, 46 );
              bar += BARS_PER_CHAR;
              readPos++;
              // Any value outside 0..46, including INVALID_CODE, is stored as 65535, so a bad
              // character keeps its place without ending the scan.
              if( code < 0 || code > 46 ) code = 65535;
              codes.add( new Integer( code ) );
          }
          else
          {
              // Looking for final character

              code = decodeChar( barWidth, bar, BARS_PER_CHAR + 1, 10, END_GUARD, END_GUARD );

              if( code == END_GUARD )
              {
                  codes.add( new Integer( code ) );

                  // Once seven or fewer elements remain, they must form the stop character and end
                  // exactly at the last element, or the scan fails.
                  if( bar == barsTotal - ( BARS_PER_CHAR + 1 ) )
                  {
                      // Terminating guard found

                      addScanToBar( codes, -1, start, end );
                      return true;
                  }
              }

              return false;
          }
      }
	}

	/**
	 * s holds the start, the data, check characters C and K, and the stop. C weights the data from
	 * the last value backward with weights 1..20 repeating; K does the same over the data plus C
	 * with weights 1..15. For data 1,2: C = (2*1 + 1*2) % 47 = 4, and K = (4*1 + 2*2 + 1*3) % 47 =
	 * 11.
	 */
	private boolean checkSum( String s )
	{
		int 	weight = 1, weightedSum = 0, k, i;

      // Check character is the modulus 47 check sum of the weighted sum of
      // character values and their weight, which starts at one and wraps
      // when it reaches 21.

      for( k=s.length()-4; k>0; k-- )
      {
          i = s.charAt(k);
          weightedSum += i*weight;
          weight++;
          if( weight > 20 ) weight = 1;
      }

      if( weightedSum % 47 != s.charAt(s.length()-3) ) return false;

      // Full check character is the modulus 47 check sum of the weighted sum
      // of character values and their weight, which starts at one and wraps
      // when it reaches 16, which includes the check character.

      weight = 1;
      weightedSum = 0;
      for( k=s.length()-3; k>0; k-- )
      {
          i = s.charAt(k);
          weightedSum += i*weight;
          weight++;
          if( weight > 15 ) weight = 1;
      }

      if( weightedSum % 47 != s.charAt(s.length()-2) ) return false;
		return true;
	}

	private int widths[] = new int[ BARS_PER_CHAR + 1 ];
	private int scratch[] = new int[ BARS_PER_CHAR + 1 ];
	private int remainders[] = new int[ BARS_PER_CHAR + 1 ];

	private final int decodeChar( int barWidth[], int from, int barsToRead, int barsToReadWidth, int rangeStart, int rangeEnd )
	{
      int		width, val, code, div, rem;
      int		i, maxPos, maxRem;
      Object	found;

			width = 0;
			for( i=0; i<barsToRead; i++ )
      {
        // Scaling each element by the module count means dividing by the total width yields
        // modules. For widths 30,10,10,10,10,20 with nine modules the scaled values are
        // 270,90,90,90,90,180 over 90, giving 311112, value 37.
        widths[i] = barWidth[from+i] * barsToReadWidth;
        width += barWidth[from+i];
      }

      for( i=0; i<barsToRead; i++ ) scratch[i] = widths[i];

			// Divide bars by standard element width by choice of nearest integer

      for( i=0; i<barsToRead; i++ )
      {
        // Rounds to the nearest module and carries the signed remainder into the next element, so
        // rounding errors do not build up; every element is at least one module.
        div = scratch[i] / width;
        rem = scratch[i] % width;
			 	if( div == 0 || rem > width/2 )
			 	{
			 	div++;
			 	rem -= width;
			 	}
			 	remainders[i] = rem;
			 	if( i < barsToRead - 1 ) scratch[i+1] += rem;
			 	scratch[i] = div;
			}

      val = 0;
			code = INVALID_CODE;
			for( i=0; i<barsToRead; i++ ) val = val * 10 + scratch[i];

      found = barData.get( new Integer(val) );
      if( found != null ) code = ( (Integer)found ).intValue();

			// check start and end character ranges to determine validity

      if( code>=rangeStart && code<=rangeEnd ) return code;

			// Find larger remainder in first five bars and convert
			// appropriate bar to next integer

      maxPos = 0;
      // Second attempt: the element among the first five with the largest remainder is rounded the
      // other way, and the forward pass is repeated.
      maxRem = Math.abs(remainders[0]);
      for( i=1; i<BARS_PER_CHAR-1; i++ )
      {
        if( Math.abs(remainders[i]) > maxRem )
        {
         maxRem = Math.abs(remainders[i]);
         maxPos = i;
        }
      }

      for( i=0; i<BARS_PER_CHAR; i++ ) scratch[i] = widths[i];
      for( i=0; i<BARS_PER_CHAR; i++ )
      {
        div = scratch[i] / width;
        rem = scratch[i] % width;

			  if( div == 0 )
			  {
			  	div++;
			  	rem -= width;
			  }
			  else
			  if( i == maxPos )
			  {
			  	// At maxPos the usual rounding is inverted: a remainder up to half rounds up, and
			  	// a larger one rounds down.
			  	if( rem <= width/2 )
			  	{
			   	div++;
			   	rem -= width;
			  	}
			  }
			  else
			  if( rem > width/2 )
			  {
			    div++;
			   	rem -= width;
			  }

			  if( i < barsToRead - 1 ) scratch[i+1] += rem;
			  scratch[i] = div;
      }

			// Convert widths to integer value

			val = 0;
 			code = INVALID_CODE;

			for( i=0; i<barsToRead; i++ ) val = val * 10 + scratch[i];
      found = barData.get( new Integer(val) );
      if( found != null ) code = ( (Integer)found ).intValue();

      if( code>=rangeStart && code<=rangeEnd ) return code;

			// Third attempt: the first pass is repeated from the last element backward, carrying
			// remainders toward the start.
			for( i=0; i<barsToRead; i++ ) scratch[i] = widths[i];

      for( i=barsToRead-1; i>=0; i-- )
      {
        div = scratch[i] / width;
        rem = scratch[i] % width;
			 	if( div == 0 || rem > width/2 )
			 	{
			 	div++;
			 	rem -= width;
			 	}
			 	remainders[i] = rem;
			 	if( i > 0 ) scratch[i-1] += rem;
			 	scratch[i] = div;
			}

			val = 0;
 			code = INVALID_CODE;
			for( i=0; i<barsToRead; i++ ) val = val * 10 + scratch[i];
      found = barData.get( new Integer(val) );
      if( found != null ) code = ( (Integer)found ).intValue();

      if( code>=rangeStart && code<=rangeEnd ) return code;

      // Fourth attempt: the largest remainder among indices 1 to 5 of the backward pass is found,
      // and its rounding is inverted in another backward pass.
      maxPos = 5;
      maxRem = Math.abs(remainders[5]);
      for( i=5; i>0; i-- )
      {
        if( Math.abs(remainders[i]) > maxRem )
        {
         maxRem = Math.abs(remainders[i]);
         maxPos = i;
        }
      }

      for( i=0; i<BARS_PER_CHAR; i++ ) scratch[i] = widths[i];

      for( i=BARS_PER_CHAR-1; i>=0; i-- )
      {
        div = scratch[i] / width;
        rem = scratch[i] % width;

			  if( div == 0 )
			  {
			  	div++;
			  	rem -= width;
			  }
			  else
			  if( i == maxPos )
			  {
			  	if( rem <= width/2 )
			  	{
			   	div++;
			   	rem -= width;
			  	}
			  }
			  else
			  if( rem > width/2 )
			  {
			    div++;
			   	rem -= width;
			  }

			  if( i > 0 ) scratch[i-1] += rem;
			  scratch[i] = div;
      }

			// Convert widths to integer value

			val = 0;
 			code = INVALID_CODE;

			for( i=0; i<barsToRead; i++ ) val = val * 10 + scratch[i];
      found = barData.get( new Integer(val) );
      if( found != null ) code = ( (Integer)found ).intValue();

      if( code>=rangeStart && code<=rangeEnd ) return code;
      // None of the four roundings produced a value in the requested range.
      return INVALID_CODE;
	}

  String makeString( String raw )
  {
    int			k, i, shiftFlag;
    StringBuffer sb;

    // A failed check returns null.
    if( enforceCheck && !checkSum( raw ) ) return null;

    // shiftFlag holds the encodingTable column chosen by a shift character (43 to 46), or -1 when
    // no shift is pending.
    shiftFlag = -1;
    sb = new StringBuffer();

    // C, K and the stop character are never data
    for( k=1; k<raw.length() - 3; k++ )
    {
				i = raw.charAt(k);

        // A shifted letter A-Z is looked up by letter and shift, so value 46 followed by 10 ('A')
        // gives 'a'. Any other value after a shift is dropped along with the shift. Values above
        // 46, such as 65535, match no branch and add nothing.
        if( shiftFlag != -1 )
        {
            if( i >= 10 && i < 36 )
            {
							i -= 10;
							sb.append( encodingTable[i][shiftFlag] );
						}
					shiftFlag = -1;
        }
        else if( i < 10 )       sb.append( (char)('0' + i) );
        else if( i < 36 )       sb.append( (char)('A' + i - 10) );
        else if( i == 36 )      sb.append( '-' );
        else if( i == 37 )      sb.append( '.' );
        else if( i == 38 )      sb.append( ' ' );
				else if( i == 39 )      sb.append( '$' );
				else if( i == 40 )      sb.append( '/' );
				else if( i == 41 )      sb.append( '+' );
				else if( i == 42 )      sb.append( '%' );
        else if( i == 43 )      shiftFlag = 3;
        else if( i == 44 )      shiftFlag = 2;
        else if( i == 45 )      shiftFlag = 1;
        else if( i == 46 )      shiftFlag = 0;
    }

    return new String(sb);
  }

  /**
   * Rows are the letters A to Z and columns are shiftFlag values 0 to 3.
   */
  private final static char encodingTable[][] = new char[][] {
		// by letter A-Z: (+), (/), (%), ($) shifted
		{ 'a', '!', (char)27, (char)1 },
		{ 'b', '"', (char)28, (char)2 },
		{ 'c', '#', (char)29, (char)3 },
		{ 'd', '$', (char)30, (char)4 },
		{ 'e', '%', (char)31, (char)5 },
		{ 'f', '&', ';', (char)6 },
		{ 'g', '\'', '<', (char)7 },
		{ 'h', '(', '=', (char)8 },
		{ 'i', ')', '>', (char)9 },
		{ 'j', '*', '?', (char)10 },
		{ 'k', '+', '[', (char)11 },
		{ 'l', ',', '\\', (char)12 },
		{ 'm', '-', ']', (char)13 },
		{ 'n', '.', '^', (char)14 },
		{ 'o', '/', '_', (char)15 },
		{ 'p', '0', '{', (char)16 },
		{ 'q', '1', '|', (char)17 },
		{ 'r', '2', '}', (char)18 },
		{ 's', '3', '~', (char)19 },
		{ 't', '4', (char)127, (char)20 },
		{ 'u', '5', (char)0, (char)21 },
		{ 'v', '6', '@', (char)22 },
		{ 'w', '7', '`', (char)23 },
		{ 'x', '8', (char)127, (char)24 },
		{ 'y', '9', (char)127, (char)25 },
		{ 'z', ':', (char)127, (char)26 }
	};
}
