package lorvitra.bars;

final class Eval {

	// eval is set to true to activate the 'evaluation' code.
	static final boolean eval = false;
	
	/**
	 * Constant-only holder.
	 */
	public Eval() {}
}
