package lorvitra.bars;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class that generates overlays of noteworthy findings when decoding.  Helper methods for logging too.
 * <p>
 * Output is only produced while map.get("on") equals Boolean.TRUE.
 */
class Debarrer {

	private JTextArea jta;
	private HashMap map;
	private BufferedImage overLay;

	Debarrer(HashMap map) {
		this.jta = (JTextArea) (map.get("ta"));
		this.map = map;

		jta.setTabSize(3);

		// Lists are keyed "1" through "7"; key "0" is never made.
		for (int i = 1; i < 8; i++) {
			map.put(String.valueOf(i), new ArrayList());
		}
		overLay = null;
	}

	/**
	 * Stores the StringBuffer under "on", so every "on" check fails and output stays off; jta and
	 * the overlay stay null.
	 */
	Debarrer(StringBuffer sb) {
		this.map = new HashMap();
		map.put("on", sb);
	}

	void print(String print) {
		if (map.get("on").equals(Boolean.TRUE)) {
			jta.append(print);
		}
	}

	void println(String print) {
		print(print + "\n");
	}

	void println() {
		print("\n");
	}

	void printlnEncodation(String encodation, int scans) {
		for (int i = 0; i < encodation.length(); i++) {
			char c = encodation.charAt(i);
			// 0xFFFF marks an unknown value, shown as "?"; other characters print as their int
			// code.
			if (c == 0xFFFF) {
				print("\t?");
			} else {
				print("\t" + (int) c);
			}
		}
		println("   scans = " + scans);
	}

	private Date timeStart;
	void timer(String message) {
		// Pass null to start or restart the clock; any other message prints the time since the
		// last call and then resets the clock. Calling with a message before any null call throws
		// NullPointerException.
		if (message == null) {
			timeStart = new Date();
		} else {
			Date timeNow = new Date();
			long ellapsed = timeNow.getTime() - timeStart.getTime();
			println("TIMER -> " + message + ": " + ellapsed + " millisec");
			timeStart = timeNow;
		}
	}

	void handleEdgeScans(int arrayListNumber, ArrayList edgesList) {
		// All output methods test map.get("on") first; a missing key throws NullPointerException,
		// and any value other than Boolean.TRUE disables output.
		if (!map.get("on").equals(Boolean.TRUE))return;
		
		Graphics2D g = overLay.createGraphics();

		//overlay all scans - green with alpha
		g.setStroke(new BasicStroke(1.0f));
		g.setColor(new Color(0, 255, 0, 127));

		// Checked after the Graphics is made, so a null list leaves nothing drawn.
		if (edgesList == null) {
			return;
		}
		for (Iterator it1 = edgesList.iterator(); it1.hasNext();) {
			Edge edge = (Edge) it1.next();
			for (Iterator it2 = edge.getScanList().iterator(); it2.hasNext();) {
				Rectangle r = (Rectangle) it2.next();
				// Only one-pixel-high or one-pixel-wide scans are drawn; anything else is skipped.
				if (r.height == 1) {
					g.drawLine(r.x, r.y, r.x + r.width, r.y);
				} else if (r.width == 1) {
					g.drawLine(r.x, r.y, r.x, r.y + r.height);
				}
			}
		}
	}

	/**
	 * Debug display of scan lines
	 *
	 * @param arrayListNumber
	 * @param str1 a String giving the line type heading
	 * @param str2 a String giving the line count heading
	 * @param edgesList ArrayList of Edges
	 */
	void handleEdgeLines(int arrayListNumber, String str1, String str2, ArrayList edgesList) {
		if (!map.get("on").equals(Boolean.TRUE))return;

		Edge edge;
		Graphics2D g = overLay.createGraphics();

		//overlay the lines in blue
		g.setStroke(new BasicStroke(3f));
		g.setColor(new Color(0, 0, 255, 127));

		int scans = 0;
		for (Iterator it = edgesList.iterator(); it.hasNext();) {
			edge = (Edge) it.next();
			Line2D line = edge.getLine();
			g.drawLine((int) line.getX1(),
				   (int) line.getY1(),
				   (int) line.getX2(),
				   (int) line.getY2());
			println(str1 + edge);

			ArrayList scansList = edge.getScanList();
			// The scan total is only summed here; just the edge count gets printed.
			scans = scans + scansList.size();
		}

		println(str2 + edgesList.size());
	}

	/**
   * Draws a line between two points on the overlay
   *
   * @param a the start point
   * @param b the end point
   */
  void drawLine(Point a, Point b) {
    if (!map.get("on").equals(Boolean.TRUE))return;

    Graphics2D g = overLay.createGraphics();

    g.setStroke(new BasicStroke(1.0f));
    g.setColor(new Color(0, 0, 0, 127));
	g.drawLine(a.x, a.y, b.x, b.y);
  }

  /**
   * Draws a small cross at the given point
   */
  void drawCross(Point p) {
    if (!map.get("on").equals(Boolean.TRUE))return;

    Graphics2D g = overLay.createGraphics();

    g.setStroke(new BasicStroke(1.0f));
    g.setColor(new Color(255, 0, 0, 127));
	g.drawLine(p.x + 1, p.y, p.x - 1, p.y);
	g.drawLine(p.x, p.y + 1, p.x, p.y - 1);
  }

  /**
   * Initialise an empty overLay image to support debug displays
   *
   * @param width the width of the overLay
   * @param height the height of the overlay
   */
  void initOverLay(int width, int height) {
    if (!map.get("on").equals(Boolean.TRUE))return;

    // Overlay is only created while output is on; the draw methods check "on" first.
    overLay = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

	// Published in the map under "overlay" so other code can show it.
	map.put("overlay", overLay);

    //Make totally transparent
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        overLay.setRGB(x, y, 0);
      }
    }
  }

  /**
   * Sets a pixel on the overlay
   *
   * @param x
   * @param y
   * @param argb an int in the form AARRGGBB
   */
  void setOverLayPixel(int x, int y, int argb) {
    if (!map.get("on").equals(Boolean.TRUE))return;

    // Out-of-range coordinates are ignored, so callers may pass points beyond the overlay edges.
    if (x < 0 || y < 0 || x >= overLay.getWidth() || y >= overLay.getHeight())return;

    overLay.setRGB(x, y, argb);
  }

	void showRegionOfInterest(Rectangle rect) {
		if (!map.get("on").equals(Boolean.TRUE))return;
		
		int xR = rect.x;
		int yR = rect.y;
		int wR = rect.width;
		int hR = rect.height;

		// Paints a 10-pixel-wide half-transparent yellow frame: full-width top and bottom bands
		// plus left and right strips between them. For rectangles under 20 pixels tall the side
		// loops do nothing and the bands overlap.
		for (int y = yR; y < yR + 10; y++) {
			for (int x = xR; x < xR + wR; x++) {
				setOverLayPixel(x, y, 0x7FFFFF00);
			}
		}
		for (int y = yR + 10; y < yR + hR - 10; y++) {
			for (int x = xR; x < xR + 10; x++) {
				setOverLayPixel(x, y, 0x7FFFFF00);
			}
		}
		for (int y = yR + 10; y < yR + hR - 10; y++) {
			for (int x = xR + wR - 10; x < xR + wR; x++) {
				setOverLayPixel(x, y, 0x7FFFFF00);
			}
		}
		for (int y = yR + hR - 10; y < yR + hR; y++) {
			for (int x = xR; x < xR + wR; x++) {
				setOverLayPixel(x, y, 0x7FFFFF00);
			}
		}
	}

  void drawPoly(Polygon poly, int color) {
    if (!map.get("on").equals(Boolean.TRUE))return;

    Graphics2D g2D = overLay.createGraphics();
    g2D.setColor(new Color(color));

    g2D.draw(poly);
  }

	void spot(int x, int y) {
    if (!map.get("on").equals(Boolean.TRUE))return;

    setOverLayPixel(x, y, 0xFFFF0000);
	}

	void drawAlignmentLines(Polygon poly, int[] peaksH, int[] peaksW, double cos, double tan) {
		if (!map.get("on").equals(Boolean.TRUE))return;
		
	    //draw alignments onto overLay
		Rectangle rect = poly.getBounds();
		for (int line = 0; line < peaksH.length; line++) {
			for (int x = rect.x; x < rect.x + rect.width; x++) {
				// Alignment rows run from poly vertex 2 and columns from vertex 1, offset by
				// peak/cos and sheared by tan; only points inside poly are plotted.
				int y = poly.ypoints[2] + (int) ((peaksH[line] / cos) + ((x - poly.xpoints[2]) * tan));
				if (poly.contains(x, y)) {
					setOverLayPixel(x, y, 0xFFFFFFFF);
				}
			}

		}
		for (int line = 0; line < peaksW.length; line++) {
			for (int y = rect.y; y < rect.y + rect.height; y++) {
				int x = poly.xpoints[1] + (int) ((peaksW[line] / cos) - ((y - poly.ypoints[1]) * tan));
				if (poly.contains(x, y)) {
					setOverLayPixel(x, y, 0xFFFFFFFF);
				}
			}
		}
	}

    /**
     * Draws the line given by a Hough point onto the overlay
     * @param rHough quantised r of the Hough line
     * @param tHough quantised t of the Hough line
     * @param quantangle the quantization of angle
     * @param xRoi Region of interest x
     * @param yRoi Region of interest y
     * @param width Width of the region of interest
     * @param height Height of the region of interest
     * @param xMid Region of interest mid x
     * @param yMid Region of interest mid y
     */
    void houghLine(int rHough, int tHough, double quantangle, int xRoi, int yRoi, int width, int height, int xMid, int yMid) {
		if (!map.get("on").equals(Boolean.TRUE))return;
		
		//draw line determined by (rHough,tHough) - in red
		double theta = Math.PI * tHough / quantangle;
		if (Math.abs(Math.sin(theta)) < 0.5) {
			for (int y = yRoi; y < yRoi + height; y++) {
				// For near-vertical lines (|sin| < 0.5) x is solved per row, and for the rest y is
				// solved per column, so each step advances at most about one pixel and tan never
				// meets sin = 0 in the first branch or cos = 0 in the second.
				int x = xMid + (int) ((rHough / Math.cos(theta)) - ((y - yMid) * Math.tan(theta)));
				if (x >= xRoi && x < xRoi + width) {
					// Three pixels side by side thicken the line; setOverLayPixel drops any that
					// fall off the overlay.
					setOverLayPixel(x - 1, y, 0x7FFF0000);
					setOverLayPixel(x, y, 0x7FFF0000);
					setOverLayPixel(x + 1, y, 0x7FFF0000);
				}
			}
		} else {
			for (int x = xRoi; x < xRoi + width; x++) {
				int y = yMid + (int) ((rHough / Math.sin(theta)) - ((x - xMid) / Math.tan(theta)));
				if (y >= yRoi && y < yRoi + height) {
					setOverLayPixel(x, y - 1, 0x7FFF0000);
					setOverLayPixel(x, y, 0x7FFF0000);
					setOverLayPixel(x, y + 1, 0x7FFF0000);
				}
			}
		}
    }

    /**
     * Used for visualising and debugging the slab searching
     * @param slabsAv Array containing slab averages
     * @param tileWidth
     * @param tileHeight
     */
    void showSlabsAv(int[][] slabsAv, int tileWidth, int tileHeight) {
		if (!map.get("on").equals(Boolean.TRUE))return;
		
		int w = slabsAv[0].length;
		int h = slabsAv.length;
		int max = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (slabsAv[y][x] > max) {
					max = slabsAv[y][x];
				}
			}
		}

    	int[] argb = {
    		0x7FFF0000,
    		0x7F7F0000,
    		0x7F00FF00,
    		0x7F007F00,
    		0x7F0000FF,
    		0x7F00007F,
    		0x7FFFFFFF,
    	};
		//shade slabs onto overLay
		for (int yi = 0; yi < h; yi++) {
			for (int xi = 0; xi < w; xi++) {
				for (int yj = 0; yj < tileHeight; yj++) {
					int y = yi * tileHeight + yj;
					// Tiles stop one pixel short of the overlay's last row and column, so the
					// bottom row and right column are never shaded.
					if (y == overLay.getHeight() - 1)break;
					for (int xj = 0; xj < tileWidth; xj++) {
						int x = xi * tileWidth + xj;
						if (x == overLay.getWidth() - 1)break;

						// Index runs 6 - avg*6/max, so the largest average picks argb[0] and a
						// zero average picks argb[6]; e.g. max 120, avg 60 gives 6-3 = 3. Throws
						// ArithmeticException if every average is zero.
						setOverLayPixel(x, y, argb[6 - (slabsAv[yi][xi] * (6) / max)]);
					}
				}
			}
		}
    }

    /**
     * This method produces a separate Dialog which displays the Hough space
     * as a greyscale image.
     * @param houghSpace a two dimensional array containing the hough space - int[t][rQuant]
     * @param x the location of the created window
     * @param y the location of the created window
     */
    void houghWindow(int direction, int x, int y, int houghSpace[][], int rQuant) {
		int MAGX = 2;
		int MAGY = 2;

		char directionChar;
		if (direction == CodeDataMatrix.NO_DIRECTION) //not used in hough detection
			directionChar = ' ';
		else if (direction == CodeDataMatrix.NORTH)
			directionChar = 'N';
		else if (direction == CodeDataMatrix.EAST)
			directionChar = 'E';
		else if (direction == CodeDataMatrix.SOUTH)
			directionChar = 'S';
		else if (direction == CodeDataMatrix.WEST)
			directionChar = 'W';
		else
			directionChar = '?';

		//make a JDialog and SetVisible(true)
		JDialog houghWind = new JDialog((Frame) jta.
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent(),
							 directionChar + "(" + x + "," + y + ")",
							 false);
		houghWind.setResizable(false);

		Container container = houghWind.getContentPane();
		container.setLayout(new GridLayout(0, 1));

		//work out maximum and max Hough Space
		int maxHough = 0;
		int rHough = 0;
		int tHough = 0;
		int maxGrad = 0;
		int maxHoughTimesGrad = 0;

		for (int t = 0; t < houghSpace.length; t++) {
			// Stops at length - 1 so r + 1 stays in range for the gradient; the last r column is
			// never searched or drawn.
			for (int r = 0; r < houghSpace[0].length - 1; r++) {
				//find highest peak
				if (houghSpace[t][r] > maxHough) {
					maxHough = houghSpace[t][r];
					rHough = r;
					tHough = t;
				}
				//find highest gradient
				int grad = Math.abs(houghSpace[t][r] - houghSpace[t][r + 1]);
				if (grad > maxGrad) {
					maxGrad = grad;
				}
				//find highest combination
				int houghTimesGrad = grad * houghSpace[t][r];
				if (houghTimesGrad > maxHoughTimesGrad) {
					maxHoughTimesGrad = houghTimesGrad;
				}
			}
		}

      	//make houghwindow mag times larger in each direction
		BufferedImage bi = new BufferedImage(MAGX * houghSpace[0].length,
											 MAGY * houghSpace.length,
				BufferedImage.TYPE_INT_RGB);

		for (int t = 0; t < houghSpace.length; t++) {
			for (int r = 0; r < houghSpace[0].length - 1; r++) {
				// Scales to 0..255 against the peak, then packs the same value into R, G and B for
				// grey; e.g. 40 of max 80 gives 127, i.e. 0x7F7F7F. Throws ArithmeticException if
				// the whole space is zero.
				int intense = (houghSpace[t][r] * 255) / maxHough;
				// with grey
				intense = intense * 256 * 256 + intense * 256 + intense;
				for (int i = 0; i < MAGX; i++) {
					for (int j = 0; j < MAGY; j++) {
						bi.setRGB(MAGX * r + i, MAGY * t + j, intense);
					}
				}
			}
		}

		Canvas canv;
		container.add(canv = new Canvas() { //Define a manually sized canvas
				public void paint(Graphics g) {
					g.drawImage(bi, 0, 0, this);
				}
				public Dimension getPreferredSize() {
					return new Dimension(MAGX * houghSpace[0].length, MAGY * houghSpace.length);
				}
			});

		canv.addMouseMotionListener(new HoughMouseMotion(this,
				houghSpace, houghWind, directionChar, x, y, rQuant));

		houghWind.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		houghWind.pack();
		houghWind.setLocation(x, y);
		houghWind.setVisible(true);

    }

    /**
     * This method produces a separate Dialog which displays the corner space
     * as a greyscale image together with its histogram
     *
     * @param direction the corner direction shown in the title
     * @param cornerSpace a two dimensional array containing the corner space
     * @param rect the rectangle passed to the mouse motion listener
     */
    void cornerWindow(int direction, int cornerSpace[][], Rectangle rect) {
		//make a JDialog and SetVisible(true)
		JDialog cornerWind = new JDialog((Frame) jta.
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent(),
							 "corner " + direction,
							 false);

		Container container = cornerWind.getContentPane();
		container.setLayout(new BorderLayout());

		//work out maximum in corner space
		int max = 0;
		int xMax = 0;
		int yMax = 0;
		// cornerSpace is indexed [x][y], so the outer array length is the image width and the
		// inner length is its height.
		for (int y = 0; y < cornerSpace[0].length; y++) {
			for (int x = 0; x < cornerSpace.length; x++) {
				if (cornerSpace[x][y] > max) {
					xMax = x;
					yMax = y;
					max = cornerSpace[x][y];
				}
			}
		}

		final int[] histoData = new int[256];

		cornerWind.setTitle("corner " + direction + "  max at (" + xMax + "," + yMax + ")");
		
      	//max image as greyscale
		BufferedImage bi = new BufferedImage(cornerSpace.length,
											 cornerSpace[0].length,
											 BufferedImage.TYPE_INT_RGB);

		for (int y = 0; y < cornerSpace[0].length; y++) {
			for (int x = 0; x < cornerSpace.length; x++) {
				//intensity is max/255 level of max level of convolution
				int intense = (cornerSpace[x][y] * 255) / max;
				// histoData counts cells per 0..255 intensity level, and those counts are drawn as
				// the histogram below.
				histoData[intense]++;
				intense = intense * 256 * 256 + intense * 256 + intense;
				bi.setRGB(x, y, intense);
			}
		}

		final BufferedImage biHisto = new BufferedImage(256, cornerSpace[0].length, BufferedImage.TYPE_INT_RGB);
		
		for (int i = 0; i < 256; i++) {
			// Bars are clipped to the image height, so a level with more cells than rows just
			// fills its column.
			for (int n = 0; (n < histoData[i]) && (n < biHisto.getHeight()); n++) {
				biHisto.setRGB(i, biHisto.getHeight() - 1 - n, 0x00FFFFFF);
			}
		}

		final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 250, 0);
		Canvas canv;
		
		container.add(canv = new HistogramCanvas(this, slider, cornerSpace, max, bi, biHisto), BorderLayout.CENTER);
		canv.addMouseMotionListener(new CornerMouseMotion(this, cornerSpace, rect, cornerWind));
		
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());

		//Slider for overLay image filtering
		int threshold = 0;
		p.add(slider, BorderLayout.CENTER);
		Hashtable labelTable = new Hashtable();
		labelTable.put( new Integer( 0 ), new JLabel("0") );
		labelTable.put( new Integer( 50 ), new JLabel("50") );
		labelTable.put( new Integer( 100 ), new JLabel("100") );
		labelTable.put( new Integer( 150 ), new JLabel("150") );
		labelTable.put( new Integer( 200 ), new JLabel("200") );
		labelTable.put( new Integer( 250 ), new JLabel("250") );
		slider.setLabelTable( labelTable );
		slider.setMinorTickSpacing(25);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setSnapToTicks(true);
		
		final JTextField granField = new JTextField(threshold + "", 3);
		slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					JSlider source = (JSlider) e.getSource();
					int val = source.getValue();
					granField.setText("" + val);
					canv.repaint();
				}
			});

		JPanel p1 = new JPanel();
		p1.add(granField);
		granField.setEditable(false);
		granField.setHorizontalAlignment(JTextField.CENTER);
		p.add(p1, BorderLayout.NORTH);

		container.add(p, BorderLayout.SOUTH);
		
		cornerWind.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		cornerWind.pack();
		cornerWind.setLocation(0,0);
		cornerWind.setVisible(true);
    }

	void anglesWindow(int x, int y, int[] angles) {
		int MAGX = 256;
		int MAGY = 2;

		//make a JDialog and SetVisible(true)
		JDialog anglesWind = new JDialog((Frame) jta.
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent(),
							 "Angles (" + x + "," + y + ")",
							 false);
		anglesWind.setResizable(false);

		Container container = anglesWind.getContentPane();
		container.setLayout(new GridLayout(0, 1));

		//work out maximum
		int maxAngle = 0;
		for (int t = 0; t < angles.length; t++) {
			//find highest peak
			if (angles[t] > maxAngle) {
				maxAngle = angles[t];
			}
		}

      	//make anglesWindow mag times larger in each direction
		BufferedImage bi = new BufferedImage(MAGX, MAGY * angles.length, BufferedImage.TYPE_INT_RGB);

		for (int t = 0; t < angles.length; t++) {
			// Bar length is angles[t] scaled to the 256-pixel width; throws ArithmeticException if
			// all angles are zero.
			for (int r = 0; r < (angles[t] * MAGX) / maxAngle; r++) {
				for (int j = 0; j < MAGY; j++) {
					bi.setRGB(r, MAGY * t + j, 0x00FFFFFF);
				}
			}
		}

		Canvas canv;
		
		container.add(canv = new AnglesCanvas(this, bi, angles));
		canv.addMouseMotionListener(new AnglesMouseMotion(this, anglesWind, x, y));

		anglesWind.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		anglesWind.pack();
		anglesWind.setLocation(x, y);
		anglesWind.setVisible(true);

	}

    void histogramWindow(int x, int y, int angle, int[] val, int averageVal, int[] peaks, int shoulder, int shoulderColor) {
		int MAGX = 2;
		int MAGY = 256;

		//work out maximum
		int maxVal = 0;
		for (int r = 0; r < val.length; r++) {
			//find highest peak
			if (val[r] > maxVal) {
				maxVal = val[r];
			}
		}

		//make a JDialog and SetVisible(true)
		final JDialog histoWind = new JDialog((Frame) jta.
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent().
				getParent(),
											  "angle=" + angle + "   max=" + maxVal,
											  false);

		Container container = histoWind.getContentPane();
		container.setLayout(new GridLayout(0, 1));

      	//make histogram image mag times larger in each direction
		BufferedImage bi = new BufferedImage(MAGX * val.length, MAGY, BufferedImage.TYPE_INT_RGB);

		for (int r = 0; r < val.length; r++) {
			if (val[r] >= 0) {
				// Bars are scaled so maxVal reaches the full 256 height; negative values are
				// skipped, and an all-zero or all-negative array throws ArithmeticException.
				for (int z = 0; z < ((val[r] * MAGY) / maxVal); z++) {
					for (int j = 0; j < MAGX; j++) {
						bi.setRGB(r * MAGX + j, MAGY - 1 - z, 0x00FFFFFF);
					}
				}
				// Columns past shoulder fill the space above the bar with shoulderColor.
				if (r > shoulder) {
					for (int z = ((val[r] * MAGY) / maxVal); z < MAGY; z++) {
						for (int j = 0; j < MAGX; j++) {
							bi.setRGB(r * MAGX + j, MAGY - 1 - z, shoulderColor);
						}
					}
				}

			}
		}
		
		// -1 means there is no average; otherwise a black row is drawn at the average's height,
		// kept on the bottom row when the average scales to 0.
		if (averageVal != -1) {
			for (int r = 0; r < val.length; r++) {
				for (int j = 0; j < MAGX; j++) {
					bi.setRGB(r * MAGX + j, Math.min(MAGY - 1, MAGY - (MAGY * averageVal) / maxVal), 0xFF000000);
				}
			}
		}

		if (peaks != null)
			for (int i = 0; i < peaks.length; i++) {
				// Peaks are indices into val and are redrawn in red over their bars.
				for (int z = 0; z < ((val[peaks[i]] * MAGY) / maxVal); z++) {
					for (int j = 0; j < MAGX; j++) {
						bi.setRGB(peaks[i] * MAGX + j, MAGY - 1 - z, 0xFFFF0000);
					}
				}
			}

		Canvas canv;
		container.add(canv = new ValuesCanvas(this, bi, val));
		canv.addMouseMotionListener(new HistoMouseMotion(this, histoWind, angle, maxVal));

		histoWind.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		histoWind.pack();
		histoWind.setLocation(x, y);
		histoWind.setVisible(true);

    }

/**
   *  Used to display a histogram of intensities of an given array of pixel intensities
   *  and a histogram of total intensities - a first guess for a threshold
   *
   *	@param intensities - array of average intensities along the scan line
   *	@param xWidth - is width of message square
   */
  void intenseHisto(final int[] intensities, final int xWidth) {
    if (!map.get("on").equals(Boolean.TRUE))return;

    //make a JDialog and SetVisible(true)
    JDialog histoWind = new JDialog((Frame) jta.
      getParent().
      getParent().
      getParent().
      getParent().
      getParent().
      getParent().
      getParent(),
      "intensities",
      false);

    Container container = histoWind.getContentPane();
    container.setLayout(new GridLayout(0, 1));

    BufferedImage bi = new BufferedImage(xWidth, 256, BufferedImage.TYPE_INT_RGB);

    for (int x = 0; x < xWidth; x++) {
      // Intensities must lie in 0..255 and the array must hold at least xWidth entries; the z <=
      // bound means even 0 draws one pixel.
      for (int z = 0; z <= intensities[x]; z++) {
        bi.setRGB(x, 255 - z, 0x00FFFFFF);
      }
    }

    Canvas canv;
    container.add(canv = new Canvas() {
      public void paint(Graphics g) {
        g.drawImage(bi, 0, 0, this);
      }
      public Dimension getPreferredSize() {
        // Reports a height of 255 although the image is 256 tall, so the bottom row is clipped.
        return new Dimension(xWidth, 255);
      }
    });

    histoWind.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    histoWind.pack();
    histoWind.setLocation(0,0);
    histoWind.setVisible(true);

    //make a JDialog and SetVisible(true)
    JDialog histoWind2 = new JDialog((Frame) jta.
      getParent().
      getParent().
      getParent().
      getParent().
      getParent().
      getParent().
      getParent(),
      "intensities",
      false);

    Container container2 = histoWind2.getContentPane();
    container2.setLayout(new GridLayout(0, 1));

    BufferedImage bi2 = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);

    int[] histo = new int[256];
    for (int x = 0; x < xWidth; x++) {
      histo[intensities[x]]++;
    }

    int max = 0;
    for (int x = 0; x < 256; x++) {
      if (histo[x] > max)
        max = histo[x];
    }

    for (int x = 0; x < 256; x++) {
      // Normalises counts so the most common intensity reaches the top row.
      histo[x] = (histo[x] * 255)/max;
      for (int z = 0; z <= histo[x]; z++) {
        bi2.setRGB(x, 255 - z, 0x00FFFFFF);
      }
    }


    Canvas canv2;
    container2.add(canv2 = new Canvas() {
      public void paint(Graphics g) {
        g.drawImage(bi2, 0, 0, this);
      }
      public Dimension getPreferredSize() {
        return new Dimension(256, 256);
      }
    });

    histoWind2.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    histoWind2.pack();
    histoWind2.setLocation(200,200);
    histoWind2.setVisible(true);

  }

}
