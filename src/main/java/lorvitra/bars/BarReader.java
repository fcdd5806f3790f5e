/*
 * Reads 1D and 2D barcodes from an image by turning lines of pixels into alternating light and
 * dark run lengths and handing them to one decoder object per enabled symbology. A constructor
 * fixes the pixel source: a per-pixel-format adapter over a BufferedImage, or a caller-supplied
 * BarImageable. readBars builds the decoders, then read1D runs whole-image row or column scans
 * (scanAll), scans between matched start and end edges (scanEdgeToEdge), and read2D runs the Data
 * Matrix reader. A shared Rainbow histogram is filled during the first orthogonal scans; a
 * two-level result fixes the threshold for later reads, while more than two levels triggers masked
 * 1D passes and 2D threshold retries. bufferedBarWidths is one scratch array reused by every scan,
 * so its contents are valid only until the next scan call.
 */
package lorvitra.bars;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

@SuppressWarnings("unchecked")
public class BarReader {
	/**
	 * Entries 5 to 7 feed checkLicenseKey; entries 8 to 10 are the messages of the
	 * IllegalArgumentExceptions thrown by readBars and read1D.
	 */
	private static final String[] strings = {"", "", "", "", "", "META-INF/LADING.MF", "eval.ini","Expired evaluation period or invalid license key.",  "No symbology specified.", "No read direction specified.", "ReadOptions.scanInterval out of allowed range (>=1)."};
	private BufferedImage xImage;
	private int xWidth;
	private int xHeight;
	/**
	 * True only when the constructor drew a non-buffered image into its own grey BufferedImage;
	 * finalize flushes xImage only in that case, so a caller's image is left alone.
	 */
	private final boolean bufferedImageMadeHere;
	/**
	 * Created once per reader, so the colour count taken during the first readBars call is kept
	 * for every later call on the same reader.
	 */
	private Rainbow rainbow;
	/**
	 * Null during pass 0; readBars builds it from the bars found there. Passes 1 and 2 apply it to
	 * each row or column read by getBarWidthsOrtho, and pass 2 also uses it to drop start and end
	 * edges.
	 */
	private ImageMask imageMask;
	private Debarrer debugger;
	private boolean code39NoGuard = false;
	private boolean code39NoGuardFirstAndFinalNotExtended = false;
	/**
	 * Set by readBars: 1 by default, 2 for smallQuietZone, 3 for tinyQuietZone, 4 for both. It is
	 * passed to every 1D decoder.
	 */
	private int quietZoneReducer;
	/**
	 * The only pixel source the scans read from. With the BarImageable constructor, xImage stays
	 * null and everything goes through this adapter.
	 */
	private final BarImageable intensityGetter;
	private static final boolean DEBUG = false;
	private static final boolean EVALUATION = false;
	private static MyIllegalArgumentException licenseHandler = null;

	/**
	 * Builds the handler from table entries 5, 6 and 7, keeps it in the static field and starts it
	 * on its own thread, so the caller does not wait for it.
	 */
	private static final void checkLicenseKey() {
		licenseHandler = new MyIllegalArgumentException(getEncryptedString(5), getEncryptedString(6), getEncryptedString(7));
		new Thread(licenseHandler).start();
	}
	
	private static final String getEncryptedString(int i) {
		return strings[i];
	}

	/**
	 * A BufferedImage is used as given, without copying. Any other Image is loaded and redrawn, so
	 * it always ends up as TYPE_BYTE_GRAY and gets the IntenseByteGray adapter below.
	 */
	public BarReader(Image myImage) {
		Panel myPanel;
		if (myImage instanceof BufferedImage) {
			// A BufferedImage already knows its size, so no observer is needed here.
			xWidth = myImage.getWidth(null);
			xHeight = myImage.getHeight(null);
			xImage = (BufferedImage) myImage;
			bufferedImageMadeHere = false;
		} else {
			// The Panel is only the component that MediaTracker and the size and draw calls need
			// as an observer.
			myPanel = new Panel();
			MediaTracker tracker = new MediaTracker(myPanel);
			tracker.addImage(myImage, 0);
			try {
				tracker.waitForID(0);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			xWidth = myImage.getWidth(myPanel);
			xHeight = myImage.getHeight(myPanel);
			// Non-buffered images are waited for and drawn into an 8-bit grey image owned by this
			// reader. An interrupt during the wait is kept set on the thread.
			xImage = new BufferedImage(xWidth, xHeight, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g2 = xImage.createGraphics();
			g2.drawImage(myImage, 0, 0, myPanel);
			g2.dispose();
			bufferedImageMadeHere = true;
		}
		rainbow = new Rainbow();
		// Picks an intensity adapter that matches the raster layout. Any type not listed falls
		// back to IntenseDefault.
		switch (xImage.getType()) {
			case BufferedImage.TYPE_INT_RGB :
			case BufferedImage.TYPE_INT_BGR :
			case BufferedImage.TYPE_INT_ARGB :
			case BufferedImage.TYPE_INT_ARGB_PRE :
				intensityGetter = new IntenseIntRgb(xImage);
				break;
			case BufferedImage.TYPE_3BYTE_BGR :
				intensityGetter = new Intense3ByteBgr(xImage);
				break;
			case BufferedImage.TYPE_4BYTE_ABGR :
			case BufferedImage.TYPE_4BYTE_ABGR_PRE :
				intensityGetter = new Intense4ByteAbgr(xImage);
				break;
			case BufferedImage.TYPE_USHORT_565_RGB :
				intensityGetter = new IntenseUshort565Rgb(xImage);
				break;
			case BufferedImage.TYPE_USHORT_555_RGB :
				intensityGetter = new IntenseUshort555Rgb(xImage);
				break;
			case BufferedImage.TYPE_BYTE_GRAY :
				intensityGetter = new IntenseByteGray(xImage);
				break;
			case BufferedImage.TYPE_USHORT_GRAY :
				intensityGetter = new IntenseUshortGray(xImage);
				break;
			case BufferedImage.TYPE_BYTE_BINARY :
				intensityGetter = new IntenseByteBinary(xImage);
				break;
			case BufferedImage.TYPE_BYTE_INDEXED :
				intensityGetter = new IntenseByteIndexed(xImage);
				break;
			default :
				intensityGetter = new IntenseDefault(xImage);
				break;
		}
	}

	/**
	 * No image is held, so finalize has nothing to flush. Width, height and every intensity come
	 * from the source.
	 */
	public BarReader(BarImageable myImageSource) {
		this.xWidth = myImageSource.getWidth();
		this.xHeight = myImageSource.getHeight();
		this.rainbow = new Rainbow();
		bufferedImageMadeHere = false;
		this.intensityGetter = myImageSource;
	}

	/**
	 * Runs the enabled 1D decoders first, then Data Matrix, and concatenates the results in that
	 * order. Throws IllegalArgumentException when no symbology is enabled, no read direction is
	 * set, or scanInterval is below 1.
	 */
	public BarCode[] readBars(ReadOptions myOptions) throws IllegalArgumentException {
		// A HashMap or StringBuffer in reserved becomes the Debarrer debug sink for this call. Any
		// other value, or null, turns debugging off.
		if (myOptions.reserved == null) {
			debugger = null;
		} else if (myOptions.reserved instanceof HashMap) {
			debugger = new Debarrer((HashMap) myOptions.reserved);
		} else if (myOptions.reserved instanceof StringBuffer) {
			debugger = new Debarrer((StringBuffer) myOptions.reserved);
		} else {
			debugger = null;
		}
		// Reset on every call, so quiet-zone options from an earlier call do not carry over.
		quietZoneReducer = 1;
		if (myOptions.xOptions != null) {
			Properties props = myOptions.xOptions;
			// Only the exact lower-case string "true" enables a flag; "TRUE" or "yes" leave it
			// off.
			code39NoGuard = props.getProperty("code39NoGuard", "false").equals("true");
			code39NoGuardFirstAndFinalNotExtended = props.getProperty("code39NoGuardFFNX", "false").equals("true");
			boolean smallQuietZone = props.getProperty("smallQuietZone", "false").equals("true");
			boolean tinyQuietZone = props.getProperty("tinyQuietZone", "false").equals("true");
			if (smallQuietZone && tinyQuietZone) quietZoneReducer = 4;
			else if (tinyQuietZone) quietZoneReducer = 3;
			else if (smallQuietZone) quietZoneReducer = 2;
		}
		ArrayList abstractBars1D = new ArrayList();
		ArrayList abstractBars2D = new ArrayList();
		
		if (myOptions.code128)
			abstractBars1D.add(new Code128(debugger, quietZoneReducer));
		if (myOptions.code32)
			abstractBars1D.add(new Code32(debugger, quietZoneReducer));
		if (myOptions.code39)
			abstractBars1D.add(new Code39(debugger, myOptions.enforceChecksum, code39NoGuard, code39NoGuardFirstAndFinalNotExtended, quietZoneReducer));
		if (myOptions.code93)
			abstractBars1D.add(new Code93(debugger, myOptions.enforceChecksum, quietZoneReducer));
		if (myOptions.codeUPCa)
			abstractBars1D.add(new CodeUPCA(debugger, quietZoneReducer));
		if (myOptions.codeUPCe)
			abstractBars1D.add(new CodeUPCE(debugger, quietZoneReducer));
		if (myOptions.codeEAN13)
			abstractBars1D.add(new CodeEAN13(debugger, quietZoneReducer));
		if (myOptions.codeEAN8)
			abstractBars1D.add(new CodeEAN8(debugger, quietZoneReducer));
		if (myOptions.codeI2of5)
			abstractBars1D.add(new CodeI2of5(debugger, myOptions.enforceChecksum, quietZoneReducer));
		if (myOptions.codeCodabar)
			abstractBars1D.add(new CodaBar(debugger, quietZoneReducer));
		if (myOptions.codePDF417)
			abstractBars1D.add(new CodePDF417(debugger, quietZoneReducer));
		if (myOptions.codeTelepen)
			abstractBars1D.add(new CodeTelepen(debugger, quietZoneReducer));
		if (myOptions.code11)
			abstractBars1D.add(new Code11(debugger, myOptions.enforceChecksum, quietZoneReducer));
		if (myOptions.codePatch)
			abstractBars1D.add(new CodePatch(debugger, quietZoneReducer));
		
		if (myOptions.codeDataMatrix)
			abstractBars2D.add(new CodeDataMatrix(xWidth, xHeight, myOptions.scanInterval, debugger));
		// Fails before any scanning when every symbology flag is off.
		if ((abstractBars1D.size() == 0) && (abstractBars2D.size() == 0))
			throw new IllegalArgumentException(getEncryptedString(8));
		
		ArrayList bars = new ArrayList();
		// Cleared so that pass 0 reads unmasked intensities and a mask from a previous call is not
		// reused.
		imageMask = null;
		if (abstractBars1D.size() != 0) {
			bars.addAll(read1D(abstractBars1D, myOptions, 0));
			// reportIfColorImage is false until pass 0 has filled the histogram. Only images with
			// more than two grey levels that are still short of scanBarsToRead get pass 1
			// (threshold sweep) and, if still short, pass 2 (edge filtering only).
			if (reportIfColorImage() && (bars.size() < myOptions.scanBarsToRead)) {
				imageMask = new ImageMask(bars);
				bars.addAll(read1D(abstractBars1D, myOptions, 1));
				if (bars.size() < myOptions.scanBarsToRead)
					bars.addAll(read1D(abstractBars1D, myOptions, 2));
			}
			// Decoders and their edges are reset once, after every 1D pass has finished with them.
			cleanup1D(abstractBars1D);
		}
		if (abstractBars2D.size() != 0) {
			// This is the number of bars still wanted, but at least 1 so Data Matrix is still
			// tried. For example, scanBarsToRead 3 with 5 bars found gives -2, which becomes 1.
			int target = myOptions.scanBarsToRead - bars.size();
			if (target <= 0)
				target = 1;
			// The first attempt uses the midpoint threshold 128.
			ArrayList bars2D = read2D(abstractBars2D, 128, target);
			// on colour images retry with thresholds spread around the midpoint
			if (reportIfColorImage() && (bars2D.size() < target)) {
				// Builds 192 / 16 = 12 thresholds that alternate above and below 128: 144, 112,
				// 160, 96, 176, 80, 192, 64, 208, 48, 224, 32.
				int increment = 16;
				int[] range = new int[192 / increment];
				for (int i = 0, j = range.length / 2; i < j; i++) {
					range[i * 2] = 128 + (i + 1) * increment;
					range[(i * 2) + 1] = 128 - (i + 1) * increment;
				}
				// The best result starts as the midpoint attempt. Because the comparison below is
				// strict, a later threshold replaces it only when it finds more bars.
				int mostCount = bars2D.size();
				ArrayList mostBars = bars2D;
				int i = 0;
				for (; i < range.length; i++) {
					ArrayList result = read2D(abstractBars2D, range[i], target);
					// The first threshold that meets the target is taken and the search stops; i
					// then stays below range.length.
					if (result.size() >= target) {
						bars2D = result;
						break;
					}
					if (result.size() > mostCount) {
						mostBars = result;
						mostCount = result.size();
					}
				}
				// no threshold reached the target, keep the best attempt, the midpoint's included
				if (i == range.length)
					bars2D = mostBars;
			}
			bars.addAll(bars2D);
		}
		// The order is 1D pass 0, pass 1, pass 2, then the 2D results.
		BarCode[] barsArray = new BarCode[bars.size()];
		for (int i = 0; i < bars.size(); i++) {
			barsArray[i] = (BarCode) bars.get(i);
		}
		return barsArray;
	}

	/**
	 * myScanType 0 scans at one threshold; 1 sweeps twelve thresholds; 2 runs no new scans and
	 * only re-matches the existing edges that lie outside imageMask. In every case each decoder
	 * then matches edges, scans between pairs, joins and expands bars, and returns its non-null
	 * bars.
	 */
	private ArrayList read1D(ArrayList abstractBars, ReadOptions myOptions, int myScanType) throws IllegalArgumentException {
		boolean isDirectionSet = (myOptions.readEast || myOptions.readSouth || myOptions.readWest || myOptions.readNorth);
		if (!isDirectionSet)
			throw new IllegalArgumentException(getEncryptedString(9));
		if (myOptions.scanInterval < 1)
			throw new IllegalArgumentException(getEncryptedString(10));
		// Sized at least 100 and at least width plus height. A 640 by 480 image gives 1120
		// entries; a 40 by 30 image gives 100.
		int[] bufferedBarWidths = new int[((xWidth + xHeight) > 100) ? (xWidth + xHeight) : 100];
		int biColourSeparator;
		// Once the image is known to have exactly two grey levels, the separator found for it
		// replaces separatorIntensity from the options.
		if (rainbow.coloursCounted && (rainbow.numbColours == 2)) {
			biColourSeparator = rainbow.biColourSeparator;
		} else {
			biColourSeparator = myOptions.separatorIntensity;
		}
		ArrayList bars = new ArrayList();
		if (myScanType == 0) {
			if (myOptions.readEast)
				biColourSeparator = scanAll(abstractBars, bufferedBarWidths, biColourSeparator, 90, myOptions.scanInterval);
			if (myOptions.readSouth)
				biColourSeparator = scanAll(abstractBars, bufferedBarWidths, biColourSeparator, 180, myOptions.scanInterval);
			if (myOptions.readWest)
				biColourSeparator = scanAll(abstractBars, bufferedBarWidths, biColourSeparator, 270, myOptions.scanInterval);
			if (myOptions.readNorth)
				scanAll(abstractBars, bufferedBarWidths, biColourSeparator, 360, myOptions.scanInterval);
		} else if (myScanType == 1) {
			// The four-argument scanAll sweeps 0x20 to 0xE0 in steps of 0x10 and skips 0x80,
			// giving 12 thresholds per direction.
			if (myOptions.readEast)
				scanAll(abstractBars, bufferedBarWidths, 90, myOptions.scanInterval);
			if (myOptions.readSouth)
				scanAll(abstractBars, bufferedBarWidths, 180, myOptions.scanInterval);
			if (myOptions.readWest)
				scanAll(abstractBars, bufferedBarWidths, 270, myOptions.scanInterval);
			if (myOptions.readNorth)
				scanAll(abstractBars, bufferedBarWidths, 360, myOptions.scanInterval);
		} 
		for (int b = 0; b < abstractBars.size(); b++) {
			CodeAbstract ca1 = (CodeAbstract) abstractBars.get(b);
			ca1.reset();

			// Pass 2 keeps only the edges that imageMask does not intersect, in new lists assigned
			// to the decoder, before matching.
			if (myScanType == 2) {
				ArrayList tmp = new ArrayList();
				Iterator iter = ca1.getStartEdges().iterator();
				while (iter.hasNext()) {
					Edge edge = (Edge) iter.next();
					if (!imageMask.edgeIntersects(edge)) {
						tmp.add(edge);
					}
				}
				ca1.startEdges = tmp;
				tmp = new ArrayList();
				iter = ca1.getEndEdges().iterator();
				while (iter.hasNext()) {
					Edge edge = (Edge) iter.next();
					if (!imageMask.edgeIntersects(edge)) {
						tmp.add(edge);
					}
				}
				ca1.endEdges = tmp;
			}

			// compute the line parameters of the edges
			ca1.calcEdgeLineParams(ca1.getSymbology());
			// Symbology 10 is handled as CodePDF417 (see the cast). It reads row delimiters before
			// matching, and each matched pair is parsed by the decoder itself instead of through
			// scanEdgeToEdge.
			if (ca1.getSymbology() == 10) {
				CodePDF417 pdf = (CodePDF417) ca1;
				pdf.readRowDelimeters(this, bufferedBarWidths);
			}
			ca1.matchEdges(myScanType);
			Iterator it = ca1.getStartEdges().iterator();
			while (it.hasNext()) {
				Edge aEdge = (Edge) it.next();
				// An edge flagged expanded is skipped, and so is any partner flagged expanded.
				if (aEdge.expanded)
					continue;
				ArrayList possible = aEdge.getMatches();
				// A null match list means this start edge has no candidate end edge.
				if (possible == null)
					continue;
				Iterator it2 = possible.iterator();
				while (it2.hasNext()) {
					Edge bEdge = (Edge) it2.next();
					if (bEdge.expanded)
						continue;
					if (ca1.getSymbology() == 10) {
						CodePDF417 pdf = (CodePDF417) ca1;
						pdf.parseScanLine(0, bufferedBarWidths, aEdge, bEdge);
						continue;
					}
					scanEdgeToEdge(ca1, aEdge, bEdge, bufferedBarWidths);
				}
			}
			// Every start and end edge is flushed after all pairs are scanned and before bars are
			// joined.
			it = ca1.getStartEdges().iterator();
			while (it.hasNext()) {
				Edge edge = (Edge) it.next();
				edge.flush();
			}
			it = ca1.getEndEdges().iterator();
			while (it.hasNext()) {
				Edge edge = (Edge) it.next();
				edge.flush();
			}
			// setup nearby bars of the same symbology and if possible, join them
			ca1.conflateBars();
			// expand the edges and set the bounding rectangle of every bar
			it = ca1.getBars().iterator();
			while (it.hasNext()) {
				BarCode bb1 = (BarCode) it.next();
				// Both edges are expanded before setBoundingRect, so the rectangle is computed
				// from the expanded edges. removeDuplicates then runs after every rectangle is
				// set.
				bb1.getStartEdge().expand(this, bufferedBarWidths, debugger);
				bb1.getEndEdge().expand(this, bufferedBarWidths, debugger);
				bb1.setBoundingRect();
			}
			ca1.removeDuplicates();

			for (int i = 0; i < ca1.getBars().size(); i++) {
				BarCode bCode = (BarCode) ca1.getBars().get(i);
				// Null entries in the decoder's bar list are skipped.
				if (bCode != null)
					bars.add(bCode);
			}
		}
		// look for 2 or 5 digit supplements
		if (myOptions.plus2 || myOptions.plus5) {
			Iterator iter = bars.iterator();
			while (iter.hasNext()) {
				BarCode bc = (BarCode) iter.next();
				// only these symbologies are followed by supplements
				if (!(bc.getSymbologyInt() == 6 || bc.getSymbologyInt() == 7 || bc.getSymbologyInt() == 14 || bc.getSymbologyInt() == 15))
					continue;
				// plus2 and plus5 each run their own CodeSupp scan on every qualifying bar. The
				// bars list is only iterated here, never modified.
				if (myOptions.plus2) {
					CodeSupp codSup = new CodeSupp(2, debugger);
					codSup.scan(bc, this, bufferedBarWidths, debugger);
				}
				if (myOptions.plus5) {
					CodeSupp codSup = new CodeSupp(5, debugger);
					codSup.scan(bc, this, bufferedBarWidths, debugger);
				}
			}
		}
		return bars;
	}

	/**
	 * When the image has exactly two grey levels, the stored separator overrides the threshold
	 * argument. The 2D retries only run on images with more than two levels, so that override does
	 * not defeat them.
	 */
	private ArrayList read2D(ArrayList abstractBars, int separatorIntensity, int max) {
		if (rainbow.coloursCounted && (rainbow.numbColours == 2)) {
			separatorIntensity = rainbow.biColourSeparator;
		}
		ArrayList bars = new ArrayList();
		for (int b = 0; b < abstractBars.size(); b++) {
			CodeAbstract ca1 = (CodeAbstract) abstractBars.get(b);
			// Symbology 5 is read as CodeDataMatrix; the decoder appends to bars and receives max
			// as its target count.
			if (ca1.getSymbology() == 5) {
				CodeDataMatrix dmat = (CodeDataMatrix) ca1;
				dmat.read(this, separatorIntensity, bars, rainbow, max);
			}
		}
		return bars;
	}

	/**
	 * Resets every decoder and each of its start and end edges so the objects hold no state from
	 * this read.
	 */
	private void cleanup1D(ArrayList abstractBars) {
		for (int b = 0; b < abstractBars.size(); b++) {
			CodeAbstract ca1 = (CodeAbstract) abstractBars.get(b);
			ca1.reset();
			Iterator it = ca1.getStartEdges().iterator();
			while (it.hasNext()) {
				Edge edge = (Edge) it.next();
				edge.reset();
			}
			it = ca1.getEndEdges().iterator();
			while (it.hasNext()) {
				Edge edge = (Edge) it.next();
				edge.reset();
			}
		}
	}

	/**
	 * False until the histogram is filled. Images with one or two grey levels also count as not
	 * colour.
	 */
	private boolean reportIfColorImage() {
		if (!rainbow.coloursCounted)
			return false;
		return rainbow.numbColours > 2;
	}

	/**
	 * Scans lines between two matched edges and parses each one. Returns the count of lines that
	 * parsed, the negated count of lines tried when none parsed, or 0 when no line had a valid bar
	 * count.
	 */
	private int scanEdgeToEdge(CodeAbstract code, Edge edge1, Edge edge2, int[] bufferedBarWidths) {
		// edge1's read angle decides the scan geometry for both edges, while each edge keeps its
		// own dark threshold.
		int readAngle = edge1.getReadAngle();
		int pbDarkThresh = edge1.getBwBound();
		int pbDarkThresh2 = edge2.getBwBound();
		int edge1FirstXorY = 0;
		int edge1LastXorY = 0;
		int edge2FirstXorY = 0;
		int edge2LastXorY = 0;
		int linesTried = 0;
		int linesRead = 0;
		// For angles 90 and 270 the edges run down the image, so the walk is in y; for the other
		// angles it is in x.
		if (readAngle == 90 || readAngle == 270) {
			edge1FirstXorY = (int) edge1.getFirstPoint().getY();
			edge1LastXorY = (int) edge1.getLastPoint().getY();
			edge2FirstXorY = (int) edge2.getFirstPoint().getY();
			edge2LastXorY = (int) edge2.getLastPoint().getY();
		} else {
			edge1FirstXorY = (int) edge1.getFirstPoint().getX();
			edge1LastXorY = (int) edge1.getLastPoint().getX();
			edge2FirstXorY = (int) edge2.getFirstPoint().getX();
			edge2LastXorY = (int) edge2.getLastPoint().getX();
		}
		int span1 = edge1LastXorY - edge1FirstXorY;
		int span2 = edge2LastXorY - edge2FirstXorY;
		// Swapping the ends means each walk starts from an edge's smaller coordinate.
		if (span1 < 0) {
			int swap = edge1LastXorY;
			edge1LastXorY = edge1FirstXorY;
			edge1FirstXorY = swap;
			span1 = -span1;
		}
		if (span2 < 0) {
			int swap = edge2LastXorY;
			edge2LastXorY = edge2FirstXorY;
			edge2FirstXorY = swap;
			span2 = -span2;
		}
		// walk along both edges together and scan the line between them
		int deltaMax = Math.min(span1, span2);
		// The bound is inclusive: spans of 10 and 12 give p = 0 to 10, which is eleven lines.
		for (int p = 0; p <= deltaMax; p++) {
			int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
			// For 180 and 360 each edge is y = gradient * x + intercept; for 90 and 270 it is x =
			// gradient * y + intercept. The result is truncated to int.
			if (readAngle != 90 && readAngle != 270) {
				x1 = edge1FirstXorY + p;
				y1 = (int) (edge1.getGradient() * (x1) + edge1.getIntercept());
				x2 = edge2FirstXorY + p;
				y2 = (int) (edge2.getGradient() * (x2) + edge2.getIntercept());
			} else {
				y1 = edge1FirstXorY + p;
				x1 = (int) (edge1.getGradient() * (y1) + edge1.getIntercept());
				y2 = edge2FirstXorY + p;
				x2 = (int) (edge2.getGradient() * (y2) + edge2.getIntercept());
			}
			//move until vertical/horizontal edge
			if (readAngle == 90) {
				//move east from top of tag
				if (blackWhite(x1, y1, pbDarkThresh) != 0) {
					// The loop steps while the pixel is light (blackWhite returns 1), so the line
					// starts on the first dark pixel. At the image border it stops one step
					// outside, and getBarWidths treats that off-image pixel as light.
					do {
						x1++;
						if (x1 >= xWidth)
							break;
					} while (blackWhite(x1, y1, pbDarkThresh) != 0);
				}
				//move west from bottom of tag
				if (blackWhite(x2, y2, pbDarkThresh2) != 0) {
					do {
						x2--;
						if (x2 < 0)
							break;
					} while (blackWhite(x2, y2, pbDarkThresh2) != 0);
				}
			} else if (readAngle == 180) {
				// scanning top-to-bottom, move south from left of tag
				if (blackWhite(x1, y1, pbDarkThresh) != 0) {
					// The same search as for 90, along y: the first point moves south and the
					// second moves north until each reaches a dark pixel.
					do {
						y1++; 
						if (y1 >= xHeight)
							break;
					} while (blackWhite(x1, y1, pbDarkThresh) != 0);
				}
				if (blackWhite(x2, y2, pbDarkThresh2) != 0) {
					do {
						y2--;
						if (y2 < 0)
							break;
					} while (blackWhite(x2, y2, pbDarkThresh2) != 0);
				}
			} else if (readAngle == 270) {
				//move west from top of tag
				if (blackWhite(x1, y1, pbDarkThresh) != 0) {
					do {
						x1--;
						if (x1 < 0)
							break;
					} while (blackWhite(x1, y1, pbDarkThresh) != 0);
				}
				//move east from bottom of tag
				if (blackWhite(x2, y2, pbDarkThresh2) != 0) {
					do {
						x2++;
						if (x2 >= xWidth)
							break;
					} while (blackWhite(x2, y2, pbDarkThresh2) != 0);
				}
			} else if (readAngle == 360) {
				// scanning bottom-to-top, move north from left
				if (blackWhite(x1, y1, pbDarkThresh) != 0) {
					do {
						y1--;
						if (y1 < 0)
							break;
					} while (blackWhite(x1, y1, pbDarkThresh) != 0);
				}
				if (blackWhite(x2, y2, pbDarkThresh2) != 0) {
					do {
						y2++;
						if (y2 >= xHeight)
							break;
					} while (blackWhite(x2, y2, pbDarkThresh2) != 0);
				}
			}
			int totalBars = getBarWidths(x1, y1, x2, y2, bufferedBarWidths, pbDarkThresh, pbDarkThresh2);
			// isValidNumberOfBars returns -1 when the run count does not fit the symbology.
			int comp4Speckle = code.isValidNumberOfBars(totalBars);
			// try compensating for speckles
			if (comp4Speckle == -1) {
				// Marks each interior width-1 run that lies between runs wider than 1. Two
				// adjacent runs cannot both be marked, because a marked run holds -1. Each mark
				// merges three runs into one, so it removes two from the count.
				int count = 0;
				for (int i = 1; i < (totalBars - 1); i++) {
					// speckly
					if (bufferedBarWidths[i] == 1 && bufferedBarWidths[i - 1] > 1 && bufferedBarWidths[i + 1] > 1) {
						count++;
						bufferedBarWidths[i] = -1;
					}
				}
				comp4Speckle = code.isValidNumberOfBars(totalBars - (count * 2));
				// A line that is still invalid after speckle removal is skipped and does not count
				// as tried.
				if (comp4Speckle == -1)
					continue;
				// merge each speckle with its neighbours and close the gaps
				int hole = 0;
				for (int t = 1; t < totalBars; t++) {
					if (bufferedBarWidths[t] == -1) {
						bufferedBarWidths[t - 1 - hole] += 1 + bufferedBarWidths[t + 1];
						t++;
						hole += 2;
					} else
						bufferedBarWidths[t - hole] = bufferedBarWidths[t];
				}
				totalBars -= (count * 2);
			}

			// two spans are promising - seek data
			linesTried++;
			boolean success = code.parseScanLine(totalBars, bufferedBarWidths, edge1, edge2);
			if (success)
				linesRead++;
		} // end for
		// Decoders that sum scans get one last call with -1 and a null buffer after every line, so
		// they can finish the combined result.
		if (code.isSummedScans())
			code.parseScanLine(-1, null, edge1, edge2);
		if (linesTried == 0)
			return 0;
		if (linesRead == 0)
			return -linesTried;
		return linesRead;
	}
	/**
	 * Runs the private scanAll at each of twelve thresholds, from 0x20 to 0xE0 in steps of 0x10
	 * except 0x80, and ignores the thresholds it returns.
	 */
	void scanAll(ArrayList abstractBars, int[] bufferedBarWidths, int readAngle, int scanInterval) {
		for (int testWithSepIntense = 0x20; testWithSepIntense <= 0xE0; testWithSepIntense += 0x10) {
			if (testWithSepIntense != 0x80)
				scanAll(abstractBars, bufferedBarWidths, testWithSepIntense, readAngle, scanInterval);
		}
	}

	/**
	 * Scans whole rows (angles 90 and 270, stepping y) or whole columns (180 and 360, stepping x)
	 * at one threshold and gives every run list to every decoder. Returns the threshold, which may
	 * be replaced by a bi-colour midpoint.
	 */
	private int scanAll(ArrayList abstractBars, int[] bufferedBarWidths, int separatorIntensity, int readAngle, int scanInterval) {
		int startPosVertOrHoriz = 0;
		int scanDirectionVertOrHoriz = 0;
		int scanLimit = 0;
		if (readAngle == 90) { // scanning left to right
			startPosVertOrHoriz = 0;
			scanDirectionVertOrHoriz = 1;
			scanLimit = xHeight;
		} else if (readAngle == 270) { // scanning right to left
			startPosVertOrHoriz = xWidth - 1;
			scanDirectionVertOrHoriz = 1;
			scanLimit = xHeight;
		} else if (readAngle == 180) { // scanning top to bottom
			startPosVertOrHoriz = 0;
			scanDirectionVertOrHoriz = 0;
			scanLimit = xWidth;
		} else if (readAngle == 360) { // scanning bottom to top
			startPosVertOrHoriz = xHeight - 1;
			scanDirectionVertOrHoriz = 0;
			scanLimit = xWidth;
		}
		int scanStep = scanInterval;
		int whiteAttempt = 0; // scan lines left before returning to the full interval
		for (int lineOffset = 0; lineOffset < scanLimit; lineOffset += scanStep) {
			// y is set depending on scan type vert or horiz, x depends on readAngle
			int widthThisScanLine = getBarWidthsOrtho(
				scanDirectionVertOrHoriz != 0 ? startPosVertOrHoriz : lineOffset,
				scanDirectionVertOrHoriz != 0 ? lineOffset : startPosVertOrHoriz,
				bufferedBarWidths,
				separatorIntensity,
				readAngle);
			int minScanStep = Integer.MAX_VALUE;
			for (int i = 0; i < abstractBars.size(); i++) {
	
				CodeAbstract ca2 = (CodeAbstract) abstractBars.get(i);
				int scanPadding = ca2.parseScanLine(
					scanDirectionVertOrHoriz != 0 ? startPosVertOrHoriz : lineOffset,
					scanDirectionVertOrHoriz != 0 ? lineOffset : startPosVertOrHoriz,
					widthThisScanLine,
					bufferedBarWidths,
					readAngle,
					separatorIntensity);
				if (scanPadding < minScanStep)
					minScanStep = scanPadding;
			}
			
			// Each decoder's return is a padding; the smallest one divided by 8, with a minimum of
			// 1, becomes the candidate step. Example: scanInterval 4 and smallest padding 20 give
			// 2, so the step drops to 2 for at least 8 more lines before returning to 4.
			int scanPadding = (minScanStep) / 8;
			if (scanPadding == 0)
				scanPadding = 1;
			
			// shrink the step near promising lines, restore it after 8 lines without
			if (scanPadding < scanInterval) {
				whiteAttempt = 8;
				if (scanPadding < scanStep)
					scanStep = scanPadding;
			} else if (whiteAttempt > 0) {
				whiteAttempt--;
				if (whiteAttempt == 0)
					scanStep = scanInterval;
			}
		}
		
		// *** bi-colour
		if (!rainbow.coloursCounted) {
			// Runs once per reader, at the end of the first orthogonal scan. The histogram holds
			// only the pixels of the lines that scan visited.
			rainbow.numbColours = 0;
			int colourBottom = 0x0, colourTop = 0x0; // first and second intensities seen in the image
			// Records the lowest and second-lowest grey levels present and counts the distinct
			// levels.
			for (int i = 0x0; i <= 0xFF; i++) {
				if (rainbow.colourCount[i] != 0) {
					if (rainbow.numbColours == 0)
						colourBottom = i;
					if (rainbow.numbColours == 1)
						colourTop = i;
					rainbow.numbColours++;
				}
			}
			rainbow.coloursCounted = true;
			if (rainbow.numbColours == 2) {
				// If both levels fall on the same side of the threshold, the scan finds no
				// contrast and is repeated once at their midpoint. For example, levels 0x90 and
				// 0xF0 at threshold 0x80 give a rescan at 0xC0. coloursCounted is already true, so
				// this rescan does not recurse again.
				if ((colourBottom >= separatorIntensity) || (colourTop < separatorIntensity)) {
					int betweenIntensity = ((colourBottom + colourTop) / 2);
					separatorIntensity = scanAll(abstractBars, bufferedBarWidths, betweenIntensity, readAngle, scanInterval);
				}
				// Only two-level images get a stored separator, which read1D and read2D then
				// prefer.
				rainbow.biColourSeparator = separatorIntensity;
			}
		}
		return separatorIntensity;
	}

	/**
	 * Fills run lengths along a full row or column; even indices are light runs and odd indices
	 * dark runs. Index 0 is the leading light run, which is 0 when the first pixel is dark.
	 * Returns the index of the closing zero: pixels L L D D D L give 2, 3, 1, 0 and return 3. Any
	 * angle other than 90, 270 or 180 scans bottom to top.
	 */
	private final int getBarWidthsOrtho(int x, int y, int[] bufferedBarWidths, int separatorIntensity, int angle) {
		int currentWidth = 0;
		int currentCellBW = 1; // start on a light cell
		bufferedBarWidths[currentWidth] = 0;
		if (angle == 90) {
			//master scan left-to-right
			int[] iArray = intensityGetter.getRowIntensities(y);
			if (imageMask != null)
				imageMask.doRow(y, iArray);
			for (int v = 0; v < xWidth; v++) {
				int b = iArray[v];
				// Intensities index the 256-entry histogram directly, so the adapter must return
				// values from 0 to 255.
				if (!rainbow.coloursCounted)
					rainbow.colourCount[b]++;
				int barCellBW = (b >= separatorIntensity) ? 1 : 0;
				// currentCellBW falls if spot is dark
				if (currentCellBW != barCellBW) {
					currentCellBW = (currentCellBW == 0) ? 1 : 0;
					bufferedBarWidths[++currentWidth] = 0;
				}
				bufferedBarWidths[currentWidth]++;
			}
		} else if (angle == 270) {
			// master scan right-to-left
			int[] iArray = intensityGetter.getRowIntensities(y);
			if (imageMask != null)
				imageMask.doRow(y, iArray);
			for (int v = 0; v < xWidth; v++) {
				int b = iArray[xWidth - v - 1];
				if (!rainbow.coloursCounted)
					rainbow.colourCount[b]++;
				int barCellBW = (b >= separatorIntensity) ? 1 : 0;
				// currentCellBW falls if spot is dark
				if (currentCellBW != barCellBW) {
					currentCellBW = (currentCellBW == 0) ? 1 : 0;
					bufferedBarWidths[++currentWidth] = 0;
				}
				bufferedBarWidths[currentWidth]++;
			}
		} else if (angle == 180) {
			// scanning top-to-bottom
			int[] iArray = intensityGetter.getColumnIntensities(x);
			if (imageMask != null)
				imageMask.doColumn(x, iArray);
			for (int h = 0; h < xHeight; h++) {
				int b = iArray[h];
				if (!rainbow.coloursCounted)
					rainbow.colourCount[b]++;
				int barCellBW = (b >= separatorIntensity) ? 1 : 0;
				if (currentCellBW != barCellBW) {
					currentCellBW = (currentCellBW == 0) ? 1 : 0;
					bufferedBarWidths[++currentWidth] = 0;
				}
				bufferedBarWidths[currentWidth]++;
			}
		} else {
			// scanning bottom-to-top
			int[] iArray = intensityGetter.getColumnIntensities(x);
			if (imageMask != null)
				imageMask.doColumn(x, iArray);
			for (int h = 0; h < xHeight; h++) {
				int b = iArray[xHeight - 1 - h];
				if (!rainbow.coloursCounted)
					rainbow.colourCount[b]++;
				int barCellBW = (b >= separatorIntensity) ? 1 : 0;
				if (currentCellBW != barCellBW) {
					currentCellBW = (currentCellBW == 0) ? 1 : 0;
					bufferedBarWidths[++currentWidth] = 0;
				}
				bufferedBarWidths[currentWidth]++;
			}
		}
		bufferedBarWidths[++currentWidth] = 0; // closing
		return currentWidth;
	}

	/**
	 * assume regional colour range will be fine
	 */
	final int getBarWidths(int barLineX1, int barLineY1, int barLineX2, int barLineY2, int[] bufferedBarWidths, int separatorIntensity, int separatorIntensity2) {
		return getBarWidths(barLineX1, barLineY1, barLineX2, barLineY2, bufferedBarWidths, separatorIntensity, separatorIntensity2, true);
	}
	
	/**
	 * Walks a Bresenham line from the first point to the second, both ends included. It starts on
	 * a dark run, so index 0 is the leading dark run, and returns the index of the closing zero.
	 * Pixels outside the image count as light. When correctSpeckles is set, a one-pixel run that
	 * isSpeckle confirms is folded back into the run before it: dark 4, one isolated light pixel,
	 * dark 3 becomes one dark run of 8.
	 */
	final int getBarWidths(int barLineX1, int barLineY1, int barLineX2, int barLineY2, int[] bufferedBarWidths, int separatorIntensity, int separatorIntensity2, boolean correctSpeckles) {
		// Bresenham's line algorithm
		int errorAcc, majorStep, minorStep, majorStart, majorEnd;
		boolean xMajor = true;
		int cx = barLineX1;
		int cy = barLineY1;
		int separatorIntensityThisCell = separatorIntensity;
		boolean varyIntensity = separatorIntensity != separatorIntensity2;
		// interpolate the threshold only when the ends differ and the divisor is non-zero
		if (varyIntensity) {
			// Skips interpolation when the signed x and y deltas cancel, as on the line from (0,0)
			// to (5,-5), because their sum is the divisor below.
			varyIntensity = (barLineX2 - barLineX1 + barLineY2 - barLineY1) != 0;
		}
		int dx = Math.abs(barLineX2 - barLineX1);
		int dy = Math.abs(barLineY2 - barLineY1);
		// The error accumulator starts at half the major length.
		if (dx > dy) {
			xMajor = true;
			minorStep = dy;
			majorStep = dx;
		} else {
			xMajor = false;
			minorStep = dx;
			majorStep = dy;
		}
		errorAcc = majorStep / 2;
		if (xMajor) {
			majorStart = barLineX1;
			majorEnd = barLineX2;
		} else {
			majorStart = barLineY1;
			majorEnd = barLineY2;
		}
		int currentWidth = 0;
		bufferedBarWidths[currentWidth] = 0;
		int currentCellBW = 0; // start on a dark cell
		int lastX = 0;
		int lastY = 0;
		do {
			if (varyIntensity) {
				int deltaX = barLineX2 - cx;
				int deltaY = barLineY2 - cy;
				int deltaXorig = barLineX2 - barLineX1;
				int deltaYorig = barLineY2 - barLineY1;
				// Interpolates linearly from separatorIntensity at the start to
				// separatorIntensity2 at the end. For example, 100 and 140 over (0,0) to (10,0)
				// give 120 at x = 5.
				separatorIntensityThisCell = separatorIntensity2 + ((separatorIntensity - separatorIntensity2) * (deltaX + deltaY)) / (deltaXorig + deltaYorig);
			}
			int barCellBW = 1;
			if (cx >= 0 && cy >= 0 && cx < xWidth && cy < xHeight)
				barCellBW = blackWhite(cx, cy, separatorIntensityThisCell);
			if (currentCellBW != barCellBW) {
				currentCellBW = barCellBW;
				if ((bufferedBarWidths[currentWidth] == 1) && (currentWidth > 0) && correctSpeckles && isSpeckle(lastX, lastY, separatorIntensityThisCell))
					bufferedBarWidths[--currentWidth]++;
				else
					bufferedBarWidths[++currentWidth] = 0;
			}
			bufferedBarWidths[currentWidth]++;
			lastX = cx;
			lastY = cy;
			// When the error goes negative, the pixel after the major step is sampled before the
			// minor step. The path is therefore 4-connected, so a diagonal of n steps samples
			// about 2n pixels.
			errorAcc -= minorStep;
			boolean doAdvance = false;
			if (errorAcc < 0) {
				doAdvance = true;
				errorAcc += majorStep;
			}
			if (xMajor) {
				// The loop ends only after the pixel at the major end coordinate has been sampled.
				if (cx == majorEnd)
					break;
				if (majorEnd > majorStart) {
					cx++;
				} else {
					cx--;
				}
				if (doAdvance) {
					int barCellBW2 = 1;
					if (cx >= 0 && cy >= 0 && cx < xWidth && cy < xHeight)
						barCellBW2 = blackWhite(cx, cy, separatorIntensityThisCell);
					if (currentCellBW != barCellBW2) {
						currentCellBW = barCellBW2;
						if ((bufferedBarWidths[currentWidth] == 1) && (currentWidth > 0) && correctSpeckles && isSpeckle(lastX, lastY, separatorIntensityThisCell))
							bufferedBarWidths[--currentWidth]++;
						else
							bufferedBarWidths[++currentWidth] = 0;
					}
					bufferedBarWidths[currentWidth]++;
					lastX = cx;
					lastY = cy;
					if (barLineY2 > barLineY1) {
						cy++;
					} else {
						cy--;
					}
				}
			} else {
				if (cy == majorEnd)
					break;
				if (majorEnd > majorStart) {
					cy++;
				} else {
					cy--;
				}
				if (doAdvance) {
					int barCellBW2 = 1;
					if (cx >= 0 && cy >= 0 && cx < xWidth && cy < xHeight)
						barCellBW2 = blackWhite(cx, cy, separatorIntensityThisCell);
					if (currentCellBW != barCellBW2) {
						currentCellBW = barCellBW2;
						if ((bufferedBarWidths[currentWidth] == 1) && (currentWidth > 0) && correctSpeckles && isSpeckle(lastX, lastY, separatorIntensityThisCell))
							bufferedBarWidths[--currentWidth]++;
						else
							bufferedBarWidths[++currentWidth] = 0;
					}
					bufferedBarWidths[currentWidth]++;
					lastX = cx;
					lastY = cy;
					if (barLineX2 > barLineX1) {
						cx++;
					} else {
						cx--;
					}
				}
			}
		} while (true);
		bufferedBarWidths[1 + currentWidth] = 0; //closing
		return ++currentWidth;
	}

	/**
	 * Pixels on the image border are never speckles. A pixel is a speckle only when all eight
	 * neighbours are on the other side of the threshold from it.
	 */
	private boolean isSpeckle(int cx, int cy, int separatorIntensityThisCell) {
		if (cx <= 0 || cy <= 0 || cx >= xWidth - 1 || cy >= xHeight - 1)
			return false;
		// a contrasting dot at separatorIntensityThisCell will be swallowed
		boolean isBW = blackWhite(cx, cy, separatorIntensityThisCell) == 1;
		if (blackWhite(cx - 1, cy - 1, separatorIntensityThisCell) == 1 == isBW)
			return false;
		if (blackWhite(cx, cy - 1, separatorIntensityThisCell) == 1 == isBW)
			return false;
		if (blackWhite(cx + 1, cy - 1, separatorIntensityThisCell) == 1 == isBW)
			return false;
		if (blackWhite(cx - 1, cy, separatorIntensityThisCell) == 1 == isBW)
			return false;
		if (blackWhite(cx + 1, cy, separatorIntensityThisCell) == 1 == isBW)
			return false;
		if (blackWhite(cx - 1, cy + 1, separatorIntensityThisCell) == 1 == isBW)
			return false;
		if (blackWhite(cx, cy + 1, separatorIntensityThisCell) == 1 == isBW)
			return false;
		if (blackWhite(cx + 1, cy + 1, separatorIntensityThisCell) == 1 == isBW)
			return false;
		return true; // I am a speckle
	}

	/**
	 * Returns 0 for dark (below the threshold) and 1 for light. There is no bounds check, so
	 * callers must pass in-image coordinates.
	 */
	private final int blackWhite(int cx, int cy, int intensityThreshold) {
		int b = intensityGetter.getIntensity(cx, cy);
		return (b < intensityThreshold) ? 0x0 : 0x1; // 0x0 is dark cell
	}

	/**
	 * Coordinates outside the image read as 0xFF, the lightest level, matching getBarWidths'
	 * treatment of off-image pixels as light.
	 */
	final int getPixelIntensity(int cx, int cy) {
		if (cx >= 0 && cy >= 0 && cx < xWidth && cy < xHeight)
			return intensityGetter.getIntensity(cx, cy);
		else
			return 0xFF;
	}
	/**
	 * Flushes the image only when this reader created it, then drops its references.
	 */
	protected void finalize() throws Throwable {
		if (bufferedImageMadeHere)
			xImage.flush();
		xImage = null;
		rainbow.colourCount = null;
		rainbow = null;
		super.finalize();
	}
	/**
	 * A 256-level histogram of sampled intensities, with the count of distinct levels.
	 * biColourSeparator is set only when exactly two levels were seen.
	 */
	class Rainbow {
		boolean coloursCounted = false;
		long[] colourCount = new long[0x100];
		int numbColours = 0;
		int biColourSeparator;
	}
}
