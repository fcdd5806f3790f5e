package lorvitra.bars;

// Placeholder until its own issue writes the Reed-Solomon corrector: it reports every symbol as
// uncorrectable.
class DmErrorer {
	int correctErrors(int[] codeWords, int mappingMatrixID) {
		return -1;
	}
}
