package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

class Code11 extends CodeAbstract
{
	// Five elements a character and the narrow gap after it
	private static final int BARS_PER_CHAR = 6;

	private static final int GUARD = 11;

	/**
	 * Index 10 is "-" and index 11 is GUARD.
	 */
	private static final int[] symbol = {
		// 0-9, - (value 10), start/stop: bar and space widths, 2 = wide
		11112, 21112, 12112, 22111, 11212, 21211, 12211, 11122, 21121, 21111,
		11211, 11221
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

  private boolean enforceCheck;
  private int	quietZoneReducer;

	Code11( Debarrer debugger, boolean enforceChecksum, int quietZoneReducer )
	{
		super( debugger );

		enforceCheck = enforceChecksum;
		this.quietZoneReducer = quietZoneReducer;
	}

	int getSymbology()
	{
		return 1;
	}

	int isValidNumberOfBars( int barsTotal )
	{
		// 17 runs is the least: 17 % 6 == 5 and 17 / 6 + 1 gives 3 characters, start, one and
		// stop.
		if ( barsTotal > BARS_PER_CHAR * 2 && ( barsTotal % BARS_PER_CHAR == BARS_PER_CHAR - 1 ) )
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

      if( barWidth[0] == 0 ) bar = 3;
      else bar = 1;

      width = barWidth[bar];
      for( i=1; i<BARS_PER_CHAR-1; i++ ) width += barWidth[bar + i];

      smallestAdded = Integer.MAX_VALUE;
      // At reducer 1 a quiet zone must be wider than half the character.
      quietZoneFactor = 2 * quietZoneReducer;

      for( ; bar+BARS_PER_CHAR-1<=barsTotal; width-=barWidth[bar]+barWidth[bar+1], bar+=2, width+=barWidth[bar+BARS_PER_CHAR-3]+barWidth[bar+BARS_PER_CHAR-2] )
      {
          // Reads as (bar != 1 && no quiet zone before) || wide gap after: not a start, but it may
          // still be a stop.
          if( bar != 1 && barWidth[bar-1] <= width/quietZoneFactor || barWidth[bar+BARS_PER_CHAR-1] >= width/2 )
          {
              // Could not find preceeding quiet zone

              if( barWidth[bar-1] < width/2 && ( bar+BARS_PER_CHAR-1==barsTotal-1 || barWidth[bar+BARS_PER_CHAR-1] > width/quietZoneFactor ) )
              {
                  // Trailing quiet zone found... is it the stop pattern?

                  endCode = decodeChar( barWidth, bar );
                  if( endCode == GUARD )
                  {
                      addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR-1, readDirection, endCode, false, bwBound );

                      if( width < smallestAdded ) smallestAdded = width;
                  }
              }

              continue;
          }

          // Preceeding quiet zone found... is it the start pattern?

          startCode = decodeChar( barWidth, bar );
          if( startCode == GUARD )
          {
              addEdgeScan( pos, row, barWidth, bar, BARS_PER_CHAR-1, readDirection, startCode, true, bwBound );

              if( width < smallestAdded ) smallestAdded = width;
          }
      }

      return smallestAdded;
	}

	boolean parseScanLine( int barsTotal, int barWidth[], Edge start, Edge end )
	{
      int		bar, characters, i, code;

      characters = isValidNumberOfBars( barsTotal );

      code = decodeChar( barWidth, 0 );
      if( code != GUARD ) return false;

      codes.clear();
      codes.add( new Integer( code ) );

      for( i=1, bar=BARS_PER_CHAR; i<characters-1; i++, bar+=BARS_PER_CHAR )
      {
          // Reading characters

          code = decodeChar( barWidth, bar );
          // A guard or a pattern with no wide element fails the scan; 65535 stays for the vote.
          if( code == GUARD || code < 0 ) return false;

          codes.add( new Integer( code ) );
      }

      code = decodeChar( barWidth, bar );
      // The stop's five elements must end on the last run, with no gap counted after it.
      if( code != GUARD || bar != barsTotal - ( BARS_PER_CHAR - 1 ) ) return false;

      // Terminating guard found

      codes.add( new Integer( code ) );
      addScanToBar( codes, -1, start, end );
      return true;
	}

	/**
	 * The check character over s from index first to before index end: values weighted 1, 2, ...
	 * from the right, the weight going back to 1 after maxWeight, mod 11.
	 */
	private int checkChar( String s, int first, int end, int maxWeight )
	{
		int 	weight = 1, weightedSum = 0, k;

		for( k=end-1; k>=first; k-- )
		{
			// Weights apply to values 0 to 10, so "-" counts as 10.
			weightedSum += s.charAt(k) * weight;
			weight++;
			if( weight > maxWeight ) weight = 1;
		}

		// Data 1, 2, 3 weighted 1, 2, 3 from the right give 3 + 4 + 3 = 10, so C is "-".
		return weightedSum % 11;
	}

	/**
	 * The five elements from index from as a value: 0-10, GUARD, 65535 for widths that fit no
	 * character, -1 when no element stands out as wide.
	 */
	private final int decodeChar( int barWidth[], int from )
	{
      int		narrowest, widest, i, val;
      Object	found;

      narrowest = widest = barWidth[from];
      for( i=1; i<BARS_PER_CHAR-1; i++ )
      {
          if( barWidth[from+i] < narrowest ) narrowest = barWidth[from+i];
          if( barWidth[from+i] > widest ) widest = barWidth[from+i];
      }

      // Every character has a wide and a narrow element, wide about 2 to 3 times narrow

      if( 2 * widest < 3 * narrowest ) return INVALID_CODE;

      for( val=0, i=0; i<BARS_PER_CHAR-1; i++ )
      {
          val = val * 10 + ( 2 * barWidth[from+i] > narrowest + widest ? 2 : 1 );
      }

      found = barData.get( new Integer(val) );
      if( found == null ) return 65535;

      return ( (Integer)found ).intValue();
	}

	/**
	 * With the check enforced, the characters before the guard end in C, and in C and K when more
	 * than 11 lie between the guards (data longer than 10); the text leaves them out.
	 */
	String makeString( String raw )
	{
		int			k, i, end;
		StringBuffer sb;

		end = raw.length() - 1;
		if( enforceCheck )
		{
			// end indexes the stop guard, so end - 1 characters lie between the guards; at least
			// one data character and C are needed.
			if( end - 1 < 2 ) return null;
			if( end - 1 > 11 )
			{
				end--;
				// K covers the data and C with weights up to 9; C below covers the data only with
				// weights up to 10.
				if( checkChar( raw, 1, end, 9 ) != raw.charAt(end) ) return null;
			}
			end--;
			if( checkChar( raw, 1, end, 10 ) != raw.charAt(end) ) return null;
		}

		sb = new StringBuffer();
		for( k=1; k<end; k++ )
		{
			i = raw.charAt(k);
			// Only 10 reaches the else, since guards are rejected inside a scan.
			if( i < 10 ) sb.append( (char)('0' + i) );
			else sb.append( '-' );
		}
		return new String(sb);
	}
}
