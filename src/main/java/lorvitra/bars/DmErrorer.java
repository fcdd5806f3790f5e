package lorvitra.bars;

// Reed-Solomon error correction of Data Matrix ECC 200 codewords: GF(256) with field polynomial
// 301, generator roots 2^1 .. 2^n for n check codewords per block.
class DmErrorer
{
	/**
	 * Twice 255 long so exp[log[a] + log[b]] needs no mod 255: the index sum is at most 254 + 254
	 * = 508.
	 */
	private static final int[] exp = new int[510];

	private static final int[] log = new int[256];

	static
	{
		int x = 1;
		for ( int i = 0; i < 255; i++ )
		{
			exp[i] = exp[i + 255] = x;
			log[x] = i;
			x <<= 1;
			if ( x > 255 )
				x ^= 301;
		}
	}

	/**
	 * Zero has no logarithm, and log[0] stays 0, so without the zero test the product would come
	 * out nonzero.
	 */
	private static int mul( int a, int b )
	{
		return ( a == 0 || b == 0 ) ? 0 : exp[log[a] + log[b]];
	}

	// Corrects codeWords in place, block by block; returns the number of codewords corrected, or
	// -1 when a block cannot be corrected.
	int correctErrors( int[] codeWords, int mappingMatrixID )
	{
		int blocks = Symbol.numberInterleaves[mappingMatrixID];
		int corrected = 0;

		// codeword i of the symbol, data then check codewords, belongs to block i mod blocks; in
		// 144x144 that leaves blocks 8 and 9 one data codeword short, and its check codewords
		// start with block 8
		for ( int b = 0; b < blocks; b++ )
		{
			// This counts the indices b, b + blocks, ... below codeWords.length. For 2178
			// codewords in 10 blocks, b = 0 gives 2187 / 10 = 218 and b = 8 gives 2179 / 10 = 217.
			int[] block = new int[( codeWords.length - b + blocks - 1 ) / blocks];
			for ( int k = 0; k < block.length; k++ )
				block[k] = codeWords[b + k * blocks];

			int n = correctBlock( block, Symbol.checkSymbols[mappingMatrixID] );
			if ( n < 0 )
				return -1;
			for ( int k = 0; k < block.length; k++ )
				codeWords[b + k * blocks] = block[k];
			corrected += n;
		}
		return corrected;
	}

	// Corrects one block, first codeword the highest power; returns the errors mended or -1.
	private static int correctBlock( int[] c, int checks )
	{
		// syndromes s[i] = c(2^(i+1))
		int[] s = new int[checks];
		boolean clean = true;
		for ( int i = 0; i < checks; i++ )
		{
			for ( int j = 0; j < c.length; j++ )
				s[i] = mul( s[i], exp[i + 1] ) ^ c[j];
			if ( s[i] != 0 )
				clean = false;
		}
		if ( clean )
			return 0;

		// Berlekamp-Massey: error locator lambda of degree l
		int[] lambda = new int[checks + 1];
		int[] prev = new int[checks + 1];
		lambda[0] = prev[0] = 1;
		int l = 0, m = 1, prevDiscrepancy = 1;
		for ( int r = 0; r < checks; r++ )
		{
			int d = s[r];
			for ( int i = 1; i <= l; i++ )
				d ^= mul( lambda[i], s[r - i] );
			if ( d == 0 )
			{
				m++;
				continue;
			}
			int[] old = lambda.clone();
			// Multiplying by exp[255 - log[p]] divides by p, so scale is d / prevDiscrepancy.
			int scale = mul( d, exp[255 - log[prevDiscrepancy]] );
			for ( int i = 0; i + m <= checks; i++ )
				lambda[i + m] ^= mul( scale, prev[i] );
			if ( 2 * l <= r )
			{
				l = r + 1 - l;
				prev = old;
				prevDiscrepancy = d;
				m = 1;
			}
			else
				m++;
		}
		// A locator of degree above checks / 2 stands for more errors than the block can mend.
		if ( 2 * l > checks )
			return -1;

		// evaluator omega = s(x) * lambda(x) mod x^checks
		int[] omega = new int[checks];
		for ( int i = 0; i < checks; i++ )
			for ( int k = 0; k <= i && k <= l; k++ )
				omega[i] ^= mul( s[i - k], lambda[k] );

		// Chien search over the block's positions, Forney for each error value
		int found = 0;
		for ( int j = 0; j < c.length; j++ )
		{
			// Position j carries power c.length - 1 - j, and xInv is the inverse of its locator.
			// The inner % 255 keeps the index in range, and the outer one turns 255 into 0.
			int xInv = exp[( 255 - ( c.length - 1 - j ) % 255 ) % 255];
			int value = 0;
			for ( int k = l; k >= 0; k-- )
				value = mul( value, xInv ) ^ lambda[k];
			if ( value != 0 )
				continue;

			int num = 0;
			for ( int k = checks - 1; k >= 0; k-- )
				num = mul( num, xInv ) ^ omega[k];
			int den = 0;  // lambda'(xInv): the odd terms
			// In characteristic 2 the even terms of the derivative vanish, so Horner in xInv
			// squared over the odd k, from the highest odd k up to l, gives lambda'(xInv).
			for ( int k = l - ( l % 2 == 0 ? 1 : 0 ); k >= 1; k -= 2 )
				den = mul( den, mul( xInv, xInv ) ) ^ lambda[k];
			if ( den == 0 )
				return -1;
			// Forney: with roots starting at 2^1, the error value is omega(xInv) / lambda'(xInv).
			c[j] ^= mul( num, exp[255 - log[den]] );
			found++;
		}
		// Fewer roots inside the block than the locator's degree means the errors cannot all be
		// placed.
		return ( found == l ) ? l : -1;
	}
}
