/*
 * Decodes Code 39 characters from run-length scans of alternating element widths, where each
 * character has nine elements and characters are separated by one gap. The position-based
 * parseScanLine slides a nine-element window along a scan line, looks for a quiet zone on either
 * side, and reports guard characters through addEdgeScan. The whole-scan parseScanLine first
 * checks that all character widths are even, then decodes each character into the shared codes
 * list and passes it to addScanToBar. decodeChar turns the three widest elements into a nine-digit
 * pattern and looks it up in barData. makeString converts the collected values to text, with an
 * optional modulo 43 check.
 */
package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class Code39 extends CodeAbstract
{
	private static final boolean DEBUG = false;

	private static final int BARS_PER_CHAR = 10;

	private static final int GUARD = 39;

	/**
	 * Each entry lists the nine element widths of the character at that index as decimal digits.
	 * decodeChar builds the same kind of number, so the index doubles as the character value used
	 * by checkSum and makeString.
	 */
	private static final int[] symbol = {
		// 0-9, A-Z, - . space, * (the guard), $ / + %: bar and space widths, 2 = wide
		111221211, 211211112, 112211112, 212211111, 111221112, 211221111, 112221111, 111211212, 211211211, 112211211,
		211112112, 112112112, 212112111, 111122112, 211122111, 112122111, 111112212, 211112211, 112112211, 111122211,
		211111122, 112111122, 212111121, 111121122, 211121121, 112121121, 111111222, 211111221, 112111221, 111121221,
		221111112, 122111112, 222111111, 121121112, 221121111, 122121111, 121111212, 221111211, 122111211, 121121211,
		121212111, 121211121, 121112121, 111212121
	};

	/**
	 * Reverse lookup from a nine-digit width pattern to its index in symbol, filled once by the
	 * static block when the class loads.
	 */
	private static HashMap barData = null;

	static
	{
		barData = new HashMap();

		for ( int i = 0; i < symbol.length; i++ )
		{
			barData.put( new Integer(symbol[i]), new Integer(i) );
		}
	}

	/**
	 * Holds the character values of the scan being read. It is shared across calls on this
	 * instance and cleared whenever a new first character is accepted.
	 */
	private ArrayList codes = new ArrayList();

  private boolean enforceCheck;
  private boolean noGuard;
  private boolean noGuardFirstAndFinalNotExtended;
  private int	quietZoneReducer;

	Code39( Debarrer debugger, boolean enforceChecksum, boolean noGuard, boolean noGuardFirstAndFinalNotExtended, int quietZoneReducer )
	{
		super( debugger );

		enforceCheck = enforceChecksum;
		this.noGuard = noGuard;
		this.noGuardFirstAndFinalNotExtended = noGuardFirstAndFinalNotExtended;
		this.quietZoneReducer = quietZoneReducer;
	}

	int getSymbology()
	{
		return 3;
	}

	/**
	 * A scan of n characters has 9n elements plus n-1 gaps, so 10n-1 elements; 29 elements gives
	 * 29/10+1 = 3 characters. With guards at least 29 elements (three characters) are required,
	 * while noGuard allows 19 (two characters).
	 */
	int isValidNumberOfBars( int barsTotal )
	{
		if ( barsTotal > ( noGuard ? BARS_PER_CHAR : BARS_PER_CHAR * 2 ) && ( barsTotal % BARS_PER_CHAR == BARS_PER_CHAR - 1 ) )
		{
			return ( barsTotal / BARS_PER_CHAR ) + 1;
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
      // element parity as starting at 1.
      if( barWidth[0] == 0 ) bar = 3;
      else bar = 1;

      // width is the sum of the nine elements in the current window.
      width = barWidth[bar];
      for( i=1; i<BARS_PER_CHAR-1; i++ ) width += barWidth[bar + i];

      smallestAdded = Integer.MAX_VALUE;
      // A gap counts as a quiet zone only if it is wider than width/quietZoneFactor; with
      // quietZoneReducer 1 and a 120-unit window, that means wider than 30.
      quietZoneFactor = 4 * quietZoneReducer;

      // The window advances by two elements so it always starts on the same colour. width is
      // updated by dropping the two leading widths and adding the two new trailing ones instead of
      // being summed again.
      for( ; bar+BARS_PER_CHAR-1<=barsTotal; width-=barWidth[bar]+barWidth[bar+1], bar+=2, width+=barWidth[bar+BARS_PER_CHAR-3]+barWidth[bar+BARS_PER_CHAR-2] )
      {
          // Because && binds tighter than ||, the preceding-gap test is skipped when bar is 1. Any
          // window whose following element is at least half its width cannot be a start.
          if( bar != 1 && barWidth[bar-1] <= width/quietZoneFactor || barWidth[bar+BARS_PER_CHAR-1] >= width/2 )
          {
              // Could not find preceeding quiet zone

              if( barWidth[bar-1] < width/2 && ( bar+BARS_PER_CHAR-1==barsTotal-1 || barWidth[bar+BARS_PER_CHAR-1] > width/quietZoneFactor ) )
              {
                  // Trailing quiet zone found... is it a guard we know of?

                  endCode = decodeChar( barWidth, bar, BARS_PER_CHAR-1, 12 );
                  // Besides the guard, noGuard accepts any character value as an edge, limited to
                  // at most 38 when noGuardFirstAndFinalNotExtended is set.
                  if( endCode == GUARD || ( noGuard && endCode >= 0 && endCode <= ( noGuardFirstAndFinalNotExtended? 43 - 5 : 43 ) ) )
                  {
                      addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR-1, readDirection, endCode, false, bwBound );

                      if( width < smallestAdded ) smallestAdded = width;
                  }
              }

              continue;
          }

          // Preceeding quiet zone found... is it a guard we know of?

          startCode = decodeChar( barWidth, bar, BARS_PER_CHAR-1, 12 );
          if( startCode == GUARD || ( noGuard && startCode >= 0 && startCode <= ( noGuardFirstAndFinalNotExtended? 43 - 5 : 43 ) ) )
          {
              addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR-1, readDirection, startCode, true, bwBound );

              if( width < smallestAdded ) smallestAdded = width;
          }
      }

      // Narrowest window width that produced an edge, or Integer.MAX_VALUE when none did.
      return smallestAdded;
	}

	boolean parseScanLine( int barsTotal, int barWidth[], Edge start, Edge end )
	{
		// Reject the scan if any character's width is too far from the
		// average character width
      int		bar, readPos;
      int		characters, totalWidth, av, characterWidth, diff;
      int		i, j, code;

      bar = readPos = 0;

			// Each character's width is its nine elements plus half the gap after it; the last
			// character has no gap after it, so half the gap before it is used instead. A
			// character more than a fifth away from the average is rejected: with an average of
			// 100, a width of 125 fails because 25 > 20.
			characters = isValidNumberOfBars( barsTotal );
      totalWidth = 0;
      for( i=0; i<barsTotal; i++ ) totalWidth += barWidth[i];
      av = totalWidth / characters;
      for( i=0; i<characters; i++ )
      {
 					characterWidth = 0;
          for( j=0; j< BARS_PER_CHAR - 1; j++ ) characterWidth += barWidth[BARS_PER_CHAR*i+j];
 					if( i<characters-1 ) characterWidth += (barWidth[BARS_PER_CHAR*i+BARS_PER_CHAR - 1]/2);
 					else characterWidth += (barWidth[BARS_PER_CHAR*i-1]/2);

          diff = Math.abs(characterWidth-av);
          if( diff > av/5 ) return false;
      }

      // Runs only once: the first character must be the guard unless noGuard is set, and it starts
      // a fresh codes list.
      while( readPos++ == 0 )
      {
          // Serching for start code

          code = decodeChar( barWidth, bar, BARS_PER_CHAR - 1, 12 );
          bar += BARS_PER_CHAR;
          if( code == GUARD || noGuard )
          {
              codes.clear();
              codes.add( new Integer( code ) );
          }
          else return false;
      }

      while( true )
      {
          // Reading characters

          if( barsTotal - bar > BARS_PER_CHAR - 1 )
          {
              // More than nine elements remain after bar, so this character is followed by a gap
              // and is not the last.
              code = decodeChar( barWidth, bar, BARS_PER_CHAR - 1, 12 );
              // Stop on a guard or a value outside 0..43. The value 65535, which decodeChar
              // returns for an unreadable pattern, is kept, so one bad character keeps its place
              // instead of ending the scan.
              if( code == GUARD || ( code < 0 || code > 43 ) && code != 65535 )
              {
                  break;// Illegal character... abort, abort
              }

              bar += BARS_PER_CHAR;
              readPos++;
              codes.add( new Integer( code ) );
              continue;
          }

          code = decodeChar( barWidth, bar, BARS_PER_CHAR - 1, 12 );

          if( code == GUARD || noGuard )
          {
              codes.add( new Integer( code ) );

              // The final character must end exactly at the last element for the scan to be
              // accepted.
              if( bar == barsTotal - ( BARS_PER_CHAR - 1 ) )
              {
                  // Terminating guard found

                  addScanToBar( codes, -1, start, end );
                  return true;
              }
          }

          break;
      }

      return false;
	}

	/**
	 * s holds character values: the start guard first, the check character second to last and the
	 * stop guard last. Values above 39 drop by one, so the guard's slot is skipped. For data
	 * '1','2' the sum is 3, so the check character must have value 3.
	 */
	private boolean checkSum( String s )
	{
		int checkSum = 0, k, i, checkVal;
		for( k=1; k<s.length()-2; k++ )
		{
			i = s.charAt(k);
			if( i > GUARD ) i--;
			checkSum += i;
		}
		checkVal = s.charAt( s.length()-2 );
		if( checkVal > GUARD ) checkVal--;
		return checkSum % 43 == checkVal;
	}

	/**
	 * Scratch arrays shared by every decodeChar call on the instance, so decoding is not
	 * reentrant.
	 */
	private int widths[] = new int[ BARS_PER_CHAR - 1 ];
	private int fattest[] = new int[4];

	private final int decodeChar( int barWidth[], int from, int barsToRead, int barsToReadWidth )
	{
      int		i, j, fatestIndex, fatAverage, thinAverage;
      Object	found;

      for( i=0; i< BARS_PER_CHAR - 1; i++ )
      {
          widths[i] = barWidth[from+i];
      }

      // Takes the four widest elements in order by repeatedly picking the maximum and marking it
      // -1; ties go to the lower index. The next loop restores the marked widths.
      for( j=0; j<4; j++ )
      {
          for( fatestIndex=0, i=1; i< BARS_PER_CHAR - 1; i++ )
          {
              if( widths[i] > widths[fatestIndex] ) fatestIndex = i;
          }

          fattest[j] = fatestIndex;
          widths[fatestIndex] = -1;
      }

      for( j=0; j<4; j++ ) widths[fattest[j]] = barWidth[from+fattest[j]];

      // If the widest element is more than twice the third widest, the character is rejected.
      if( widths[fattest[0]] > 2 * widths[fattest[2]] ) return INVALID_CODE;

      // When the third and fourth widest tie, index parity decides which one counts as wide. If
      // the two widest differ in parity or are both odd, the even candidate is taken; if both are
      // even, the odd one is taken. A tied pair of equal parity gives 65535.
      if( widths[fattest[3]] == widths[fattest[2]] )
      {
          if( fattest[0]%2 == 1 && fattest[1]%2 == 0 || fattest[0]%2 == 0 && fattest[1]%2 == 1 )
          {
              if( fattest[2]%2 == 1 && fattest[3]%2 == 0 ) fattest[2] = fattest[3];
              else if( fattest[2]%2 == 0 && fattest[3]%2 == 1 ) fattest[2] = fattest[2];
              else return 65535;
          }
          else if( fattest[0]%2 == 1 && fattest[1]%2 == 1 )
          {
              if( fattest[2]%2 == 1 && fattest[3]%2 == 0 ) fattest[2] = fattest[2];
              else if( fattest[2]%2 == 0 && fattest[3]%2 == 1 ) fattest[2] = fattest[3];
              else return 65535;
          }
          else if( fattest[0]%2 == 0 && fattest[1]%2 == 0 )
          {
              if( fattest[2]%2 == 1 && fattest[3]%2 == 0 ) fattest[2] = fattest[2];
              else if( fattest[2]%2 == 0 && fattest[3]%2 == 1 ) fattest[2] = fattest[3];
              else return 65535;
          }
          else return 65535;
      }

			// With noGuard, all nine elements are ranked and split into three wide and six narrow.
			// The character is rejected if the extremes of either group differ from that group's
			// average by more than a factor of two. fattest becomes a nine-element array from then
			// on.
			if( noGuard )
			{
					fattest = new int[9];

					for( j=0; j<9; j++ )
					{
							for( fatestIndex=0, i=1; i< BARS_PER_CHAR - 1; i++ )
							{
									if( widths[i] > widths[fatestIndex] ) fatestIndex = i;
							}

							fattest[j] = fatestIndex;
							widths[fatestIndex] = -1;
					}

					for( j=0; j<9; j++ ) widths[fattest[j]] = barWidth[from+fattest[j]];

					for( fatAverage = 0, i=0; i<3; i++ ) fatAverage += widths[fattest[i]];
					fatAverage /= 3;
					for( thinAverage = 0, i=3; i<9; i++ ) thinAverage += widths[fattest[i]];
					thinAverage /= 6;

					if( widths[fattest[0]] > 2 * fatAverage || widths[fattest[2]] < fatAverage / 2
					  || widths[fattest[3]] > 2 * thinAverage || widths[fattest[8]] < thinAverage / 2 ) return INVALID_CODE;
			}

      // The pattern has 1 for narrow elements and 2 for the three widest; wide elements at 0, 5
      // and 8 give 211112112, which is index 10, the letter A.
      for( i=0; i< BARS_PER_CHAR - 1; i++ )
      {
          widths[i] = 1;
      }

      for( j=0; j<3; j++ )
      {
          widths[fattest[j]] = 2;
      }

      for( i=0, j=0; j < BARS_PER_CHAR - 1; j++ ) i = i*10 + widths[j];

      found = barData.get( new Integer(i) );
      // Patterns not in the table yield 65535 rather than INVALID_CODE.
      if( found == null ) return 65535;

      return ( (Integer)found ).intValue();
	}

		String makeString( String raw )
		{
        int     k, i;
        StringBuffer sb;

        // The check is skipped when noGuard is set; a failed check returns null.
        if( enforceCheck && !noGuard && !checkSum( raw ) )
        {
            return null;
        }

        sb = new StringBuffer();

        // delta trims the stop guard, plus the check character when checking is enforced. The
        // leading guard (39) and 65535 match no branch and add nothing. For values 39,1,2,3,39
        // with checking on, k runs from 0 to 2 and the result is "12".
        int delta = ( enforceCheck ? 2 : 1 );
				if( noGuard ) delta = 0;
        for( k=0; k<raw.length() - delta; k++ )
        {
         i = raw.charAt(k);
         if( i < 10 )        sb.append( (char)('0' + i) );
         else if( i < 36 )   sb.append( (char)('A' + i - 10) );
         else if( i == 36 )  sb.append( '-' );
         else if( i == 37 )  sb.append( '.' );
         else if( i == 38 )  sb.append( ' ' );
         else if( i == 40 )  sb.append( '$' );
         else if( i == 41 )  sb.append( '/' );
         else if( i == 42 )  sb.append( '+' );
         else if( i == 43 )  sb.append( '%' );
        }
        return new String(sb);
	}
}
