package lorvitra.bars;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One bar code read from an image: its text, its symbology and where it lies. A 1D code gathers
 * the scans made between one pair of start and end edges and votes their characters.
 */
public class BarCode {

	/**
	 * Marks an unreadable character in a scan; decoders return the same value for widths that fit
	 * no character.
	 */
	private static final char UNKNOWN = 65535;

	private String text;
	private final int symbology;
	private Edge startEdge;
	private Edge endEdge;
	private ArrayList scans = new ArrayList();
	private int scanCount;
	private Polygon poly;
	private Rectangle boundingRect;
	private BarCode supplemental;
	private Debarrer debugger;

	/**
	 * One scan of a 1D code between startEdge and endEdge; codes holds one char per character
	 * value read, 65535 where a character was unreadable. No caller gives a check index yet.
	 */
	BarCode(String codes, int check, Edge startEdge, Edge endEdge, int symbology, Debarrer debugger) {
		this.startEdge = startEdge;
		this.endEdge = endEdge;
		this.symbology = symbology;
		this.debugger = debugger;
		incrementScanCount(codes);
	}

	/**
	 * A 2D symbol, already decoded, lying inside poly.
	 */
	BarCode(String text, Polygon poly, int symbology, int bwBound, Debarrer debugger) {
		this.text = text;
		this.poly = poly;
		this.boundingRect = poly.getBounds();
		this.symbology = symbology;
		this.debugger = debugger;
		// A 2D symbol counts as one scan but adds nothing to scans, so codesSimilar and
		// codeColumning are for 1D codes only.
		scanCount = 1;
	}

	int getScanCount() {
		return scanCount;
	}

	void setScanCount(int scanCount) {
		this.scanCount = scanCount;
	}

	Edge getStartEdge() {
		return startEdge;
	}

	Edge getEndEdge() {
		return endEdge;
	}

	/**
	 * A further scan of the same edge pair.
	 */
	void incrementScanCount(String codes) {
		scans.add(codes);
		scanCount++;
	}

	/**
	 * Similar codes have the same length and differ in fewer than half of the characters that both
	 * scans could read.
	 */
	boolean codesSimilar(String codes) {
		String first = (String) scans.get(0);
		if (first.length() != codes.length())
			return false;
		int known = 0, differ = 0;
		for (int i = 0; i < codes.length(); i++) {
			if (first.charAt(i) == UNKNOWN || codes.charAt(i) == UNKNOWN)
				continue;
			known++;
			if (first.charAt(i) != codes.charAt(i))
				differ++;
		}
		// With 6 positions readable in both, 3 differing fails (6 < 6 is false) and 2 passes; with
		// none readable in both, the scans count as similar.
		return differ * 2 < known || known == 0;
	}

	/**
	 * Votes each character position over the scans, leaving out unreadable characters, and sets
	 * the text from the decoder's makeString. False when a position has no readable character or
	 * the decoder gives no text.
	 */
	boolean codeColumning(CodeAbstract code) {
		int length = ((String) scans.get(0)).length();
		StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			HashMap votes = new HashMap();
			char best = UNKNOWN;
			int bestVotes = 0;
			for (int s = 0; s < scans.size(); s++) {
				String scan = (String) scans.get(s);
				if (scan.length() != length || scan.charAt(i) == UNKNOWN)
					continue;
				Character c = new Character(scan.charAt(i));
				Integer n = (Integer) votes.get(c);
				int count = (n == null ? 1 : n.intValue() + 1);
				votes.put(c, new Integer(count));
				// On a tie the character that first reached the top count wins: votes a, b, b, a
				// give b.
				if (count > bestVotes) {
					bestVotes = count;
					best = c.charValue();
				}
			}
			// One position unreadable in every scan fails the whole code.
			if (best == UNKNOWN)
				return false;
			sb.append(best);
		}
		String raw = new String(sb);
		if (debugger != null) {
			for (int s = 0; s < scans.size(); s++)
				debugger.printlnEncodation((String) scans.get(s), 1);
			debugger.printlnEncodation(raw, scanCount);
		}
		text = code.makeString(raw);
		return text != null;
	}

	/**
	 * The same symbology and text.
	 */
	boolean synonymousWith(BarCode other) {
		// A code without text matches nothing.
		return symbology == other.symbology && text != null && text.equals(other.text);
	}

	/**
	 * Sets the polygon between the start and end edge lines, and its bounds.
	 */
	void setBoundingRect() {
		poly = new Polygon();
		// The corners go along the start edge, then back along the end edge, so the outline does
		// not cross itself when both edges run the same way; coordinates are truncated.
		poly.addPoint((int) startEdge.getFirstPoint().getX(), (int) startEdge.getFirstPoint().getY());
		poly.addPoint((int) startEdge.getLastPoint().getX(), (int) startEdge.getLastPoint().getY());
		poly.addPoint((int) endEdge.getLastPoint().getX(), (int) endEdge.getLastPoint().getY());
		poly.addPoint((int) endEdge.getFirstPoint().getX(), (int) endEdge.getFirstPoint().getY());
		boundingRect = poly.getBounds();
	}

	Rectangle getBoundingRect() {
		return boundingRect;
	}

	Polygon getPoly() {
		return poly;
	}

	/**
	 * 90, 180, 270 or 360 for a 1D code; 0 for a 2D symbol.
	 */
	int getReadDirection() {
		// Only the 1D constructor sets startEdge.
		return (startEdge == null ? 0 : startEdge.getReadAngle());
	}

	/**
	 * Codabar 0, Code 11 1, Code 128 2, Code 39 3, Code 93 4, Data Matrix 5, EAN-13 6, EAN-8 7,
	 * Interleaved 2 of 5 8, patch 9, PDF417 10, supplements 11 and 12, Telepen 13, UPC-A 14,
	 * UPC-E 15, Code 32 16.
	 */
	public int getSymbologyInt() {
		return symbology;
	}

	void setString(String text) {
		this.text = text;
	}

	public String getString() {
		return text;
	}

	/**
	 * The 2 or 5 digit supplement read after an EAN or UPC code, or null.
	 */
	public BarCode getSupplemental() {
		return supplemental;
	}

	void setSupplemental(BarCode supplemental) {
		this.supplemental = supplemental;
	}
}
