package lorvitra.bars;

/**
 * Code 32, the Italian pharmacy code: six base-32 characters in Code 39 bars between the guards,
 * standing for a 9-digit number whose last digit is a mod 10 check.
 */
class Code32 extends Code39
{
	// Code 32's base-32 digits, by value
	private static final String DIGITS = "0123456789BCDFGHJKLMNPQRSTUVWXYZ";

	Code32( Debarrer debugger, int quietZoneReducer )
	{
		super( debugger, false, false, false, quietZoneReducer );
	}

	int getSymbology()
	{
		return 16;
	}

	/**
	 * raw holds the start guard, six Code 39 values and the stop guard; returns "A" and the
	 * 9-digit number, or null when it is no Code 32.
	 */
	String makeString( String raw )
	{
		int			k, i, d, sum;
		long		value;
		String	digits;

		// Start, six values and stop.
		if( raw.length() != 8 ) return null;

		value = 0;
		for( k=1; k<7; k++ )
		{
				i = raw.charAt(k);
				if( i < 10 ) d = i;
				else if( i < 36 ) d = DIGITS.indexOf( (char)('A' + i - 10) );
				else d = -1;
				if( d < 0 ) return null;
				value = value * 32 + d;
		}
		// Six base-32 digits reach 1073741823, beyond nine digits.
		if( value > 999999999L ) return null;

		// Pads to nine digits: 12345 gives "000012345".
		digits = Long.toString( value + 1000000000L ).substring( 1 );

		// Check digit: the digits in odd places, plus the digit sums of the doubled ones in even places, mod 10

		sum = 0;
		for( k=0; k<8; k++ )
		{
				d = digits.charAt(k) - '0';
				// Odd indices are the 2nd, 4th, ... digits; 7 doubles to 14 and counts 5.
				if( k % 2 == 1 )
				{
						d *= 2;
						if( d > 9 ) d -= 9;
				}
				sum += d;
		}
		if( sum % 10 != digits.charAt(8) - '0' ) return null;

		return "A" + digits;
	}
}
