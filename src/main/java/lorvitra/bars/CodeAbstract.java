package lorvitra.bars;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base for one symbology's decoder: it gathers candidate start and end Edges from scan lines,
 * pairs them, and keeps the decoded BarCode results in barHolder.
 */
abstract class CodeAbstract {
	
	private static final boolean DEBUG = false;
	
	protected static final int INVALID_CODE = -1;
	private ArrayList barHolder;
	
	protected Debarrer debugger;
	protected ArrayList startEdges;
	protected ArrayList endEdges;
	
	CodeAbstract (Debarrer debugger) {
		this.debugger = debugger;
		
		startEdges = new ArrayList ();
		endEdges = new ArrayList ();
		barHolder = new ArrayList ();
	}
	
	abstract boolean isChecksumEnforced ();
	abstract int parseScanLine (int pos, int row, int barsTotal, int[] barWidth,
				    int readDirection, int bwBound);
	
	abstract boolean parseScanLine (int barsTotal, int[] barWidth,
				    Edge startEdge, Edge endEdge);
	
	abstract String makeString (String encoded);
	
	abstract int getSymbology ();
	
	abstract int isValidNumberOfBars (int barsTotal);
	
	abstract double getStartWidthRatio ();
	abstract double getEndWidthRatio ();
	
	protected boolean isSummedScans () {
		return false;
	}
	
	/**
	 * These getters return the live lists, not copies; calcEdgeLineParams replaces both lists, so
	 * a reference taken before that call goes stale.
	 */
	final ArrayList getStartEdges () {
		return startEdges;
	}
	
	final ArrayList getEndEdges () {
		return endEdges;
	}
	
	final ArrayList getBars () {
		return barHolder;
	}
	
	void reset () {
		barHolder.clear ();
	}
	
	// Create a bounding rectangle for an alpha position and use it to
	// either add to an existing Edge or create a new one.
	protected final Edge addEdgeScan (int pos, int row, int barWidth[],
					  int bar, int barsInChar, int readDirection,
					  int code, boolean start, int bwBound) {
		int symbolWidth = 0;
		for (int i = 0; i < barsInChar; i++)
			symbolWidth += barWidth[bar + i];
		int startPel = 0;
		// Symbologies 11 and 12 place the rectangle at pos with no offset from the leading bars,
		// and below they also skip the nearness test when joining an Edge.
		if (getSymbology () != 11 &&
		    getSymbology () != 12)
			for (int i = 0; i < bar; i++)
				startPel += barWidth[i];
		
		// Create a bounding rectangle for this alpha position.
		Rectangle scanRect = null;
		// A direction of 360 runs up the column, 90 runs right, 180 runs down, and any other value
		// runs left. The "+ 1" makes the far end inclusive, so widths 3 and 4 at row 20 span rows
		// 13 to 16.
		if (readDirection == 360)
			scanRect = new Rectangle (pos, row - startPel -
						  symbolWidth + 1, 1,
						  symbolWidth);
		else if (readDirection == 90)
			scanRect = new Rectangle (pos + startPel, row,
						  symbolWidth, 1);
		else if (readDirection == 180)
			scanRect = new Rectangle (pos, row + startPel,
						  1, symbolWidth);
		else
			scanRect = new Rectangle (pos - startPel -
						  symbolWidth + 1, row,
						  symbolWidth, 1);
		
		// Either use the new bounding rectangle to add to an
		// existing Edge, or make a new one.
		ArrayList edgeList = (start ? startEdges : endEdges);
		Edge edge = null;
		boolean added = false;
		// The search runs newest first, so a scan joins the most recent matching Edge. Width must
		// lie within 2/3 to 3/2 of the Edge average; with width 30, averages from 21 to 44 pass,
		// using integer division.
		for (int it = edgeList.size () - 1; it >= 0; it--) {
			edge = (Edge) edgeList.get (it);
			if (edge.getReadAngle () == readDirection &&
			    edge.getCode() == code &&
			    edge.getAverageSymbolWidth () >
			    symbolWidth * 2 / 3 &&
			    edge.getAverageSymbolWidth () <
			    symbolWidth * 3 / 2 &&
			    (getSymbology() == 11 ||
			     getSymbology() == 12 ||
			     edge.nearToLastScan (scanRect))) {
				edge.addScan (scanRect);
				added = true;
				break;
			}
		}
		if (!added) {
			edge = new Edge (readDirection, code,
					 scanRect, start,
					 (start ? getStartWidthRatio () :
					  getEndWidthRatio ()), 
					 barsInChar, bwBound);
			edgeList.add (edge);
		}
		
		return edge;
	}
	
	// Calculate the gradient and intercept of all temporary edges
	// formed by linking the scanned alphas.
	final void calcEdgeLineParams (int symbology) {
		ArrayList tempList = new ArrayList ();
		Iterator it = startEdges.iterator();
		while (it.hasNext ()) {
			Edge edge = (Edge) it.next ();
			// Only edges for which a line could be fitted are kept; the rest are dropped from the
			// lists.
			if (edge.setGradientAndIntercept (symbology))
				tempList.add (edge);
		}
		startEdges = tempList;
		
		tempList = new ArrayList ();
		it = endEdges.iterator();
		while (it.hasNext ()) {
			Edge edge = (Edge) it.next ();
			if (edge.setGradientAndIntercept (symbology))
				tempList.add (edge);
		}
		endEdges = tempList;
    	}
	
	final void matchEdges (int method) {
		// MATCH_INTENSE and MATCH_ALL wipe earlier matches first; any other method adds to matches
		// that already exist.
		if (method == Edge.MATCH_INTENSE ||
		    method == Edge.MATCH_ALL) {
			Iterator it = startEdges.iterator();
			while (it.hasNext ())
				((Edge) it.next ()).clearMatches();
			it = endEdges.iterator();
			while (it.hasNext ())
				((Edge) it.next ()).clearMatches();
		}
		
		Iterator it = startEdges.iterator();
		while (it.hasNext ()) {
			Edge startEdge = (Edge) it.next ();
			Iterator itPair = endEdges.iterator();
			while (itPair.hasNext ()) {
				Edge endEdge = (Edge) itPair.next ();
				if (startEdge.matches (endEdge, method, debugger)) {
					startEdge.addMatch (endEdge);
					endEdge.addMatch (startEdge);
				}
			}
		}
		
		// For symbology 10, give each unmatched start edge a fake
		// match with itself.
		if (getSymbology () == 10) {
			it = startEdges.iterator();
			while (it.hasNext ()) {
				Edge startEdge = (Edge) it.next ();
				if (startEdge.getMatches() == null)
					startEdge.addMatch (startEdge);
			}
		}
	}
	
	// Check each pair of bars in the barHolder and conflate them if they
	// have the same edge pair.
	void conflateBars () {
		// Check that all bars are now continuous in the code
		// columning and therefore should be selected.
		Iterator it = barHolder.iterator();
		while (it.hasNext ()) {
			BarCode bar1 = (BarCode) it.next ();
			// Bars that fail codeColumning get a zero count, which marks them for removal below.
			if (!bar1.codeColumning (this))
				bar1.setScanCount (0);
		}
		
		Iterator it1 = barHolder.iterator();
		while (it1.hasNext ()) {
			BarCode bar1 = (BarCode) it1.next();
			if (bar1.getScanCount() == 0)
				continue;
			Edge startEdge1 = bar1.getStartEdge ();
			Edge endEdge1 = bar1.getEndEdge ();
			int scanCount1 = bar1.getScanCount (); 
			Iterator it2 = barHolder.iterator();
			while (it2.hasNext ()) {
				BarCode bar2 = (BarCode) it2.next ();
				if (bar2.getScanCount() == 0 || bar1 == bar2)
					continue;
				Edge startEdge2 = bar2.getStartEdge ();
				Edge endEdge2 = bar2.getEndEdge ();
				int scanCount2 = bar2.getScanCount (); 
				// When two live bars share both edges, the one with fewer scans is zeroed. On a
				// tie, the second one met loses.
				if (startEdge2 == startEdge1 && endEdge2 == endEdge1) {
					if (scanCount1 < scanCount2) {
						bar1.setScanCount (0);
						continue;
					} else
						bar2.setScanCount (0);
				}
			}
		}
		
		// Zeroed bars are dropped, so the new list holds only bars with a nonzero count.
		ArrayList tempList = new ArrayList ();
		it1 = barHolder.iterator();
		while (it1.hasNext ()) {
			BarCode bar1 = (BarCode) it1.next();
			if (bar1.getScanCount() != 0)
				tempList.add (bar1);
		}
		barHolder = tempList;
	}
	
	// Add the supplied codes to the bars holder. If a bar with the
	// same bounding Edge pair has similar codes, add a scan to it,
	// otherwise create a new bar.
	final void addScanToBar (ArrayList codes, int check, Edge startEdge, Edge endEdge) {
		boolean incremented = false;
		int len = codes.size ();
		StringBuffer sb = new StringBuffer (len);
		for (int i = 0; i < codes.size(); i++)
			sb.append ((char) ((Integer) codes.get (i)).intValue ());
		String codesString = new String (sb);
		
		// The search runs newest first and adds to the first bar with the same edges and similar
		// codes.
		for (int k = barHolder.size() - 1; k >= 0; k--) {
			BarCode bar = (BarCode) barHolder.get (k);
			if (bar.getStartEdge () == startEdge &&
			    bar.getEndEdge () == endEdge &&
			    bar.codesSimilar (codesString)) {
				bar.incrementScanCount (codesString);
				incremented = true;
				break;
			}
		}
		if (!incremented) {
			barHolder.add (new BarCode (codesString, check, startEdge, endEdge,
						    getSymbology (), debugger));
		}
	}
	
	protected void finalize () throws Throwable {
		super.finalize ();
	}
	
	void removeDuplicates () {
		// Entries are nulled in place and the list size never changes, so callers must skip null
		// entries. Of two overlapping synonymous bars the one with more scans stays; on a tie, the
		// earlier one goes.
		for (int i = 0; i < barHolder.size(); i++) {
			BarCode iBar = (BarCode) barHolder.get (i);
			if (iBar == null) continue;
			for (int j = i + 1; j < barHolder.size(); j++) {
				BarCode jBar = (BarCode) barHolder.get (j);
				if (jBar == null) continue;
				if (iBar.getBoundingRect().intersects (jBar.getBoundingRect())) {
					if (iBar.synonymousWith (jBar)) {
						if (iBar.getScanCount() > jBar.getScanCount()) {
							barHolder.set (j, null);
						} else {
							barHolder.set (i, null);
							break;
						}
					}
				}
			}
		}
	}
}
