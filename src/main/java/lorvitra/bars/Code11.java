package lorvitra.bars;

// Placeholder until its own issue writes the decoder: it reads nothing.
class Code11 extends CodeAbstract {
	Code11(Debarrer debugger, boolean enforceChecksum, int quietZoneReducer) {
		super(debugger);
	}
	int getSymbology() {return 1;}
	int isValidNumberOfBars(int barsTotal) {return -1;}
	boolean isChecksumEnforced() {return false;}
	double getStartWidthRatio() {return 0.0;}
	double getEndWidthRatio() {return 0.0;}
	int parseScanLine(int pos, int row, int barsTotal, int barWidth[], int readDirection, int bwBound) {return Integer.MAX_VALUE;}
	boolean parseScanLine(int barsTotal, int barWidth[], Edge startEdge, Edge endEdge) {return false;}
	String makeString(String raw) {return null;}
}
