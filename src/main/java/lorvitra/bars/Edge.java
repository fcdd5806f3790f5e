/*
 * Fits a straight line to one side of a barcode candidate from the scan rectangles found on it,
 * then uses that line to pair start and end sides and to stretch a side along the symbol. Each
 * addScan call takes the left, right, top or bottom end of a rectangle according to readDirection
 * and start, and folds it into running least-squares sums, so nearToLastScan and
 * setGradientAndIntercept can fit without revisiting every scan. For edges built from scans,
 * setGradientAndIntercept has to succeed before matches, closeTo or expand, since only it sets
 * line, gradient and intercept. expand probes across the line with getBarWidths, judges each probe
 * with goodScan and tracks how far good probes reach with Goodness; an edge with a RowIndicator
 * hands its expansion to that instead.
 */
package lorvitra.bars;

import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Edge of a barcode candidate, fitted as a best-fit line through the scans
 * that start or end at it.
 */
class Edge {

   // Define constants for determining whether two edges match or not.
   static final int MATCH_128 = 0;      // no restriction on bwBound
   static final int MATCH_INTENSE = 1;  // same bwBound, other than 128
   static final int MATCH_ALL = 2;      // different bwBound

   private int code;       // e.g. CODE128
   private int  readDirection;       // 90, 180, 270, or 360
   private boolean start;            // if true, then left/top; else right/bottom
   private double gradient;          // grad of best-fit line
   private double intercept;         // intercept of best-fit line
   /**
    * Guards setGradientAndIntercept so that the fit and outlier removal run at most once per edge.
    */
   private boolean gradientAndInterceptSet;  
   /**
    * Expected gap between the matching start and end lines, counted in average symbol widths; 0.0
    * on either edge turns off the distance test in matches.
    */
   private double widthRatio;
   /**
    * Element count per character; expand and goodScan use barsInChar-3 elements as reference
    * widths and accept from barsInChar-2 to barsInChar+2 elements after the wide one.
    */
   private int barsInChar;
   /**
    * Holds -1 until flush or the line-based constructor fixes it; while it is -1,
    * getAverageSymbolWidth derives the width from the scans.
    */
   private int averageSymbolWidth;
   /**
    * Sum of each scan's extent along the read direction, kept in step with scanList when outliers
    * are removed.
    */
   private int totalSymbolWidth;
   private ArrayList scanList;
   /**
    * Fitted segment spanning the scans; expand may move its endpoints outward.
    */
   private Line2D.Double line;
   boolean expanded; 
   /**
    * Running sums of x, y, x*y, x*x and y*y over the recorded edge points; these are the only
    * inputs to the least-squares fit.
    */
   private double sigmaX = 0.0;
   private double sigmaY = 0.0;
   private double sigmaXY = 0.0;
   private double sigmaX2 = 0.0;
   private double sigmaY2 = 0.0;
   /**
    * Black/white threshold passed to getBarWidths and compared between edges in matches.
    */
   private int bwBound;

   // store info that measures how much ink spread is likely to occur on chars in this edge
   private int inkSpread = 0;
   private int spreadCount = 0;
   /**
    * Mean of the recorded spreads, truncated by integer division; returns 0 when nothing has been
    * recorded, which also avoids dividing by zero.
    */
   int getInkSpread() {
      if (spreadCount == 0) return 0;
      else return inkSpread / spreadCount; 
   }
   void updateInkSpread(int spread) {
      inkSpread += spread;
      spreadCount ++;
   }

   private RowIndicator rowIndicator;

   /**
    * Starts a scan-built edge from its first scan; averageSymbolWidth stays -1, so the width
    * follows the scans until flush.
    */
   Edge(int readDirection, int code, Rectangle rect, boolean start, 
        double widthRatio, int barsInChar, int bwBound) {
      this.code = code;
      this.readDirection = readDirection;
      this.start = start;
      this.widthRatio = widthRatio;
      this.barsInChar = barsInChar;
      this.bwBound = bwBound;
      expanded = false;
      gradientAndInterceptSet = false;
      scanList = new ArrayList();
      totalSymbolWidth = 0;
      averageSymbolWidth = -1;
      addScan(rect);
   }

   /*
    * create a dummy edge from an existing edge by translating in a direction away from
    * that edge.
    */	
   Edge(int supp, Edge startEdge) {
      readDirection = startEdge.readDirection;
      start = false;
      int expansion;
      if (supp == 2)
         expansion = 20;
      else
         expansion = 47;
      // Integer arithmetic before the conversion to double: with averageSymbolWidth 22 and
      // 2 digits, 22*20/11 = 40; otherwise 22*47/11 = 94 (1034/11 truncated).
      double delta = startEdge.averageSymbolWidth * expansion / 11;
      double deltaX = 0.0;
      double deltaY = 0.0; 
      // Splits delta so that the shift is perpendicular to the edge and |deltaX|+|deltaY| equals
      // delta. Direction 90 moves toward +x, 270 toward -x, 180 toward +y and 360 toward -y.
      // Example: delta 40 with gradient 1 at 90 gives deltaX 20 and deltaY -20, and (20,-20) is at
      // right angles to the edge direction (1,1).
      switch (readDirection) {
      case 90:
         deltaX = delta / (1.0+Math.abs(startEdge.gradient));
         deltaY = delta - deltaX;
         if (startEdge.gradient > 0.0) {
            deltaY = -deltaY;
         }
         break;
      case 180:
         deltaY = delta / (1.0+Math.abs(startEdge.gradient));
         deltaX = delta - deltaY;
         if (startEdge.gradient > 0.0) {
            deltaX = -deltaX;
         }
         break;
      case 270:
         deltaX = delta / (1.0+Math.abs(startEdge.gradient));
         deltaY = delta - deltaX;
         deltaX = -deltaX;
         if (startEdge.gradient < 0.0) {
            deltaY = -deltaY;
         }
         break;
      case 360:
         deltaY = delta / (1.0+Math.abs(startEdge.gradient));
         deltaX = delta - deltaY;
         deltaY = -deltaY;
         if (startEdge.gradient < 0.0) {
            deltaX = -deltaX;
         }
         break;
      }
      // Both endpoints move by the same offset, so the copy keeps startEdge's length and slope.
      line = new Line2D.Double(startEdge.line.getX1()+deltaX, startEdge.line.getY1()+deltaY, 
                               startEdge.line.getX2()+deltaX, startEdge.line.getY2()+deltaY);
      gradientAndInterceptSet = false;
   }
   
   /*
    * Create imaginary edge along the given line, taking the symbol width of startEdge.
    */
   Edge(Edge startEdge, Line2D.Double line, int bwBound) {
      start = false;
      this.line = line;
      averageSymbolWidth = startEdge.getAverageSymbolWidth();
      expanded = true;
      gradientAndInterceptSet = false;
      this.bwBound = bwBound;
   }
   
   /*
    * Create imaginary edge from a line and bwBound only.
    */
   Edge(Line2D.Double line, int bwBound) {
       // Only the line and the threshold are set; every other field keeps its Java default, so
       // expanded is false and averageSymbolWidth is 0.
       this.line = line;
       this.bwBound = bwBound;
    }

   //
   // flush: store average symbol width 
   //
   void flush() {
      // Fixes the current scan-derived width, so later outlier removal or reset no longer changes
      // it. closeTo and expand read the field rather than the getter, so they see -1 until this
      // runs.
      averageSymbolWidth = getAverageSymbolWidth();
   }
   
   //
   // reset
   //
   void reset() {
      // After this, getAverageSymbolWidth still works only if flush ran first, because otherwise
      // it reads the now-null scan list; addScan and nearToLastScan need the list too.
      scanList.clear();
      scanList = null;
      if (ematches != null) {
         ematches.clear();
         ematches = null;
      }
   }

   int getBwBound() {
      return bwBound;
   }

   int getReadAngle() {
      return readDirection;
   }

   int getCode() {
      return code;
   }
   
   ArrayList getScanList() {
      return scanList;
   }

   Line2D getLine() {
      return line;
   }

   Point2D getFirstPoint() {
      return line.getP1();
   }

   Point2D getLastPoint() {
      return line.getP2();
   }

   Rectangle getBounds() {
      return line.getBounds();
   }

   void setRowIndicator(RowIndicator ri) {
      rowIndicator = ri;
   }

   RowIndicator getRowIndicator() {
      return rowIndicator;
   }

   public String toString() {
      // The gradient prints in hundredths, truncated: 0.257 prints as 25.
      String s = (start ? "startEdge" : "endEdge") + " >> "
                + "  direction=" + readDirection
                + "  gradient=" + (int)(gradient*100.0)
                + "  intercept=" + (int)(intercept)
                + "  line=(" + (int)line.getX1() + " , " + (int)line.getY1() + " )"
                + "  (" + (int)line.getX2() + " , " + (int)line.getY2() + " )"
                + "  bwBound = " + bwBound
                + (scanList == null ? "" : "  scans="+scanList.size()) ;
       if (rowIndicator != null) s = s + "\r\n" + rowIndicator;
       return s;
   }

   void addScan(Rectangle rect) {
      // Width for 90/270 and height for 180/360, which is the rectangle's extent along the read.
      totalSymbolWidth += (readDirection == 90 || readDirection == 270) ? 
                          rect.width : rect.height;
      int x=0, y=0;
      // Picks which end of the scan lies on this edge. For 90 and 180 the start edge takes the low
      // side (left or top) and the end edge takes the last pixel (x+width-1 or y+height-1); 270
      // and 360 swap the roles. Example: an end edge at 90 with x=10 and width=30 records x=39.
      switch(readDirection) {
      case 90:
         x = rect.x;
         if (!start) x += rect.width-1;
         y = rect.y;
         break;
      case 180:
         x = rect.x;
         y = rect.y;
         if (!start) y += rect.height-1;
         break;
      case 270:
         x = rect.x;
         if (start) x += rect.width-1;
         y = rect.y;  
         break;
      case 360:
         x = rect.x;
         y = rect.y;
         if (start) y += rect.height-1;
         break;
      }
      sigmaX += x;
      sigmaY += y;
      sigmaXY += x*y;
      sigmaX2 += x*x;
      sigmaY2 += y*y;
      scanList.add(rect);
   }

   int getAverageSymbolWidth() {
      // Integer division: a total of 95 over 4 scans gives 23.
      return (averageSymbolWidth == -1 ? totalSymbolWidth/scanList.size() : averageSymbolWidth);
   }
      
   //
   //  check if a new scan is near to the last scan in this edge 
   // 
   boolean nearToLastScan(Rectangle newRect) {
      boolean horizontalRead = (readDirection == 90 || readDirection == 270);
      // Compares only against the most recent scan, and first rejects a new scan offset across the
      // read by more than half the average width.
      Rectangle r = (Rectangle)scanList.get(scanList.size()-1);
      if (horizontalRead) {
         if (Math.abs(newRect.y - r.y) > getAverageSymbolWidth()/2) return false;
      } else {
         if (Math.abs(newRect.x - r.x) > getAverageSymbolWidth()/2) return false;
      }
      int n = scanList.size();
      // With one scan there is no line yet, so the two scans must overlap along the read
      // direction.
      if (n==1) {
         if (horizontalRead)
            return (newRect.x+newRect.width-1 >= r.x && newRect.x <= r.x+r.width-1);
         else
            return (newRect.y+newRect.height-1 >= r.y && newRect.y <= r.y+r.height-1);
      } else {
         // Closed-form least squares from the running sums: for 90/270 it regresses x on y,
         // otherwise y on x. Example: points (10,0), (11,1) and (12,2) give a=6, lambda=6 and
         // b=60, so x = 1*y + 10.
         double a = (n*sigmaXY-sigmaX*sigmaY);
         double lambda, b;
         if (horizontalRead) {
            lambda = (n*sigmaY2-sigmaY*sigmaY);          // x = grad*y + intercept
            b = sigmaY2*sigmaX-sigmaXY*sigmaY;
         } else {
            lambda = (n*sigmaX2-sigmaX*sigmaX);          // y = grad*x + intercept
            b = sigmaX2*sigmaY-sigmaXY*sigmaX;
         }
         double m = a / lambda;
         double c = b / lambda;
         if (horizontalRead) {
            // Predicts where the edge should cross the new scan's row or column and compares that
            // with the same end of the scan that addScan would record; the gap must be strictly
            // under half the average width.
            double xf = m*newRect.y + c;
            if ((readDirection == 90 && start) || (readDirection == 270 && !start)) 
               return Math.abs(newRect.x - xf) < (getAverageSymbolWidth())/2;
            else
               return Math.abs(newRect.x + newRect.width - 1 - xf) < (getAverageSymbolWidth())/2;
         } else {
            double yf = m*newRect.x + c;
            if ((readDirection == 180 && start) || (readDirection == 360 && !start))
               return Math.abs(newRect.y - yf) < (getAverageSymbolWidth())/2;
            else
               return Math.abs(newRect.y + newRect.height - 1 - yf) < (getAverageSymbolWidth())/2;
         }
      }
   }
   
   final boolean setGradientAndIntercept(int symbology) {
      if (gradientAndInterceptSet) return true;
      // Set before fitting, so any later call returns true without refitting, whatever this call
      // returns.
      gradientAndInterceptSet = true;
      // Returns false when too few scans remain: 8 are needed for symbology 9 and 3 otherwise.
      int minScans = (symbology == 9 ? 8 : 3);
      while (true) {
      	 int n = scanList.size();
			   if (n < minScans) return false; 
         double a = (n*sigmaXY-sigmaX*sigmaY);
         double lambda, b;
         if (readDirection == 90 || readDirection == 270) {
            lambda = (n*sigmaY2-sigmaY*sigmaY);          // x = grad*y + intercept
            b = sigmaY2*sigmaX-sigmaXY*sigmaY;
         } else {
            lambda = (n*sigmaX2-sigmaX*sigmaX);          // y = grad*x + intercept
            b = sigmaX2*sigmaY-sigmaXY*sigmaX;
         }
         // Same closed-form fit as nearToLastScan, redone after each removal.
         gradient = a / lambda;
         intercept = b / lambda;
         //
         //  Find the point furthest away from the line
         //  If this point is sufficiently far away from the line, it is considered
         //  a spurious point.  Remove it from the list and recompute the 
         //  gradient and intercept.
         //
         double deltaMax=0.0, delta=0.0;
         int itemMax=-1, xd=-1, yd=-1, wd=-1;
         Rectangle rect;
         int x, y, w;
         int minX=Integer.MAX_VALUE, minY=Integer.MAX_VALUE;
         int maxX=Integer.MIN_VALUE, maxY=Integer.MIN_VALUE;
         // Finds the scan whose recorded end lies furthest from the fitted line, measured along
         // the read axis. It also collects the range of y (90/270) or x (180/360) over all scans
         // for the segment ends.
         for (int i=0; i<n; i++) {
            x = y = w = 0;
            rect = (Rectangle)scanList.get(i);
            switch(readDirection) {
            case 90:
               x = rect.x;
               w = rect.width;
               if (!start) x += (w-1);
               y = rect.y;  
               delta = x - gradient*y - intercept;
               if (y < minY) minY = y;
               if (y > maxY) maxY = y;
               break;
            case 180:
               x = rect.x;
               y = rect.y;
               w = rect.height;
               if (!start) y += (w-1);
               delta = y - gradient*x - intercept;
               if (x < minX) minX = x;
               if (x > maxX) maxX = x;
               break;
            case 270:
               x = rect.x;
               w = rect.width;
               if (start) x += (w-1);
               y = rect.y;  
               delta = x - gradient*y - intercept;
               if (y < minY) minY = y;
               if (y > maxY) maxY = y;
               break;
            case 360:
               x = rect.x;
               y = rect.y;
               w = rect.height;
               if (start) y += (w-1);
               delta = y - gradient*x - intercept;
               if (x < minX) minX = x;
               if (x > maxX) maxX = x;
               break;
            }
            if (Math.abs(delta) > deltaMax) {
               deltaMax = Math.abs(delta);
               itemMax = i;
               xd = x;
               yd = y;
               wd = w;
            }
         }	
			   // The limit uses integer division: with average width 22 it is 5, so a point 6
			   // pixels off is dropped. Removal subtracts exactly what addScan added, including
			   // the width, and then the loop refits. The loop ends when the worst point is within
			   // the limit or too few scans remain.
			   if (deltaMax > getAverageSymbolWidth()/4) {
			      scanList.remove(itemMax);
               sigmaX -= xd;
               sigmaY -= yd;
               sigmaXY -= xd*yd;
               sigmaX2 -= xd*xd;
               sigmaY2 -= yd*yd;
               totalSymbolWidth -= wd;
					continue;
         }
         //
         //  store the limits of the line found
         //
         if (readDirection == 90 || readDirection == 270) {
            line = new Line2D.Double(gradient*minY + intercept, minY,
                                     gradient*maxY + intercept, maxY);
         } else {
            line = new Line2D.Double(minX, gradient*minX + intercept,
                                     maxX, gradient*maxX + intercept);
         }
         return true;
      }
   }	
   		
   double getGradient() {
      return gradient;
   }

   double getIntercept() {
      return intercept;
   }

   /*
    * Determine whether two edges (one from the start of a candidate, one from the end) match.
    */
   boolean matches(Edge endEdge, int method, Debarrer debugger) {
   	  // Edges read at different angles never match.
   	  if (readDirection != endEdge.getReadAngle()) return false;
   	  
   	  int bwBoundEnd = endEdge.getBwBound();

   	  if (method == MATCH_INTENSE) {
   	     if (bwBound != bwBoundEnd) return false;
         if (bwBound == 128) return false;
   	  } else if (method == MATCH_ALL) {
   	     if (bwBound == bwBoundEnd) return false;
   	  }
      // note: for method = MATCH_128, we do want to match bwBounds of 128 !!    
      
   	  if (getAverageSymbolWidth() < endEdge.getAverageSymbolWidth()*2/3 ||
   	      getAverageSymbolWidth() > endEdge.getAverageSymbolWidth()*2) {
          // Reached when this edge's width is below two thirds or above twice the end edge's
          // width, both computed in integer arithmetic: an end width of 30 accepts 20 through 60.
          if (debugger != null) debugger.println("avsymbwidth no match");
   	  	  return false;
   	  }
   	   
   	  // Gradients are slopes against the read axis, so a difference above 0.3 means the lines are
   	  // too far from parallel.
   	  if (Math.abs(getGradient()-endEdge.getGradient()) > 0.3 ) {
          if (debugger != null) debugger.println("gradient no match");
   	  	  return false;
   	  }
      if (widthRatio != 0.0 && endEdge.widthRatio != 0.0) {
         // Both lines are evaluated at this edge's first point, which gives their separation along
         // the read axis. That separation must be within one average width of widthRatio widths,
         // judged separately with each edge's own width and ratio. Example: width 20 and ratio 5
         // expect 100 and accept 80 to 120.
         double delta = 0.0;
         if (readDirection == 90 || readDirection == 270) 
            delta = getGradient()*getFirstPoint().getY()+getIntercept() - endEdge.getGradient()*getFirstPoint().getY()-endEdge.getIntercept();
         else 
            delta = getGradient()*getFirstPoint().getX()+getIntercept() - endEdge.getGradient()*getFirstPoint().getX()-endEdge.getIntercept();
         delta = Math.abs(delta);
         if (Math.abs(delta - getAverageSymbolWidth()*widthRatio) > getAverageSymbolWidth()) {
            if (debugger != null) debugger.println("distance1 no match");
            return false;
         }
         if (Math.abs(delta - endEdge.getAverageSymbolWidth()*endEdge.widthRatio) > endEdge.getAverageSymbolWidth()) {
            if (debugger != null) debugger.println("distance2 no match");
            return false;
         }
      }

      // When both edges carry row indicators they must agree; if either is missing the check is
      // skipped.
      if (getRowIndicator() != null && endEdge.getRowIndicator() != null) {
         RowIndicator ri1 = getRowIndicator();
         RowIndicator ri2 = endEdge.getRowIndicator();
         if (ri1 == null || ri2 == null) return false;
         if (!ri1.matches(ri2)) return false;
      }

      double x, y;
   	  // Finds where the end edge's line meets the line through this edge's midpoint perpendicular
   	  // to this edge. Substituting x = g2*y + c2 into g1*(x-xm) + (y-ym) = 0 gives the formula for
   	  // y; for 180/360 the roles of x and y are swapped.
   	  if (readDirection == 90 || readDirection == 270) {
         y = (( (getFirstPoint().getY()+getLastPoint().getY()) / 2.0) + 
                getGradient()*(getFirstPoint().getX()+getLastPoint().getX()) / 2.0 - 
                getGradient()*endEdge.getIntercept()) / (1.0+getGradient()*endEdge.getGradient());
         x = endEdge.getGradient() * y + endEdge.getIntercept();
   	  } else {
         x = (( (getFirstPoint().getX()+getLastPoint().getX()) / 2.0) + 
                getGradient()*(getFirstPoint().getY()+getLastPoint().getY()) / 2.0 - 
                getGradient()*endEdge.getIntercept()) / (1.0+getGradient()*endEdge.getGradient());
         y = endEdge.getGradient() * x + endEdge.getIntercept();
   	  }
   	  // The crossing is inside the end edge when it is nearer than the edge's length to both
   	  // endpoints. Otherwise it still matches when its distance to either endpoint is within one
   	  // average width of that length: with length 200 and width 20, a distance of 210 from one end
   	  // is accepted.
   	  double edgeSep = endEdge.getFirstPoint().distance(endEdge.getLastPoint());
   	  double sep1 = endEdge.getFirstPoint().distance(x,y);
   	  double sep2 = endEdge.getLastPoint().distance(x,y);
   	  if (sep1 < edgeSep && sep2 < edgeSep) {
         
         // the point x,y lies between two lines joining the edges - therefore match
         return true;

   	  } else if (Math.abs(sep1 - edgeSep) < getAverageSymbolWidth() ||
   	     Math.abs(sep2 - edgeSep) < getAverageSymbolWidth()) {
         
         // the point x,y lies close to one end of the edge - also accepted as a match
         return true;

   	  } else {
         if (debugger != null) debugger.println("align no match");
   	  	 return false;
   	  }
   }
   
   
   //*************************************************************************************
   //****** edges recorded as matching this one                                       ****
   //*************************************************************************************
   	
   private ArrayList ematches = null;
      
   /**
    * Creates the list on first use and does not filter out duplicates.
    */
   final void addMatch(Edge anEdge) {
   	    if (ematches == null) ematches = new ArrayList();
   	    ematches.add(anEdge);
   }

   void clearMatches() {
   	    if (ematches != null) ematches.clear();
   }
   	
   ArrayList getMatches() {
   	    // Null until the first addMatch and again after reset; clearMatches leaves an empty list.
   	    return ematches;
   }
   
   
   //
   // determine if a given edge is close to this one.
   // NOTE: tighter check could do by modifying min(start,end) to min(start/start,start/end, etc)
   //
   boolean closeTo(Edge edge) {
   	  if (this == edge) return true;
      // Uses the field rather than getAverageSymbolWidth, so the threshold is a quarter of the
      // flushed or fixed width: 20 gives 5.
      double test = averageSymbolWidth/4.0;
      // Close when every endpoint coordinate differs by less than the threshold, pairing P1 with
      // P1 and P2 with P2.
      if (Math.abs(line.getP1().getX() - edge.line.getP1().getX()) < test &&
      	  Math.abs(line.getP1().getY() - edge.line.getP1().getY()) < test &&
      	  Math.abs(line.getP2().getX() - edge.line.getP2().getX()) < test &&
      	  Math.abs(line.getP2().getY() - edge.line.getP2().getY()) < test) {
         return true;
      }
      // Otherwise close when any endpoint of either edge lies within the threshold of the other's
      // line. ptLineDist measures to the infinite extension of the line, so collinear edges that
      // do not overlap also count.
      double d1 = line.ptLineDist(edge.line.getP1());
      double d2 = line.ptLineDist(edge.line.getP2());
      double d3 = edge.line.ptLineDist(line.getP1());
      double d4 = edge.line.ptLineDist(line.getP2());
      double smallest = Math.min(Math.min(d1,d2),Math.min(d3,d4));
      return smallest < test;    	
   }

   //
   //  expand this edge until the limit of the barcode is found.
   // xxxx note: could make more efficient for 90/270 by taking columns rather than rows
   //
   void expand(BarReader parser, int [] barWidth, Debarrer debugger) {
      if (expanded) return; 
      // (deltaX, deltaY) is averageSymbolWidth*c times (c, s), where c and s are the cosine and
      // sine of the edge's tilt; symbWidth is its read-axis part. Example: width 20 with gradient
      // 1 gives symbWidth 10 and, at 90, the probe (10,-10) at right angles to the edge; gradient
      // 0 gives (20,0).
      double norm = Math.sqrt(gradient*gradient+1.0);
      double s = gradient/norm;
      double c = 1.0/norm;
      int symbWidth = (int)(averageSymbolWidth*c*c);
      int deltaX = symbWidth, deltaY = (int)(averageSymbolWidth*c*s);
      boolean horizontal = true;
      // 180 and 360 turn the probe a quarter turn to suit the y-on-x fit, and 270 mirrors x; end
      // edges then reverse both components.
      switch (readDirection) {
      case 90:
         deltaY = -deltaY;
         break;
      case 180:
         horizontal = false;
         int temp = deltaX;
         deltaX = -deltaY;
         deltaY = temp;
         break;
      case 270:
         deltaX = -deltaX;
         break;
      case 360:
         horizontal = false;
         temp = deltaX;
         deltaX = deltaY;
         deltaY = -temp;
         break;
      }
      if (!start) {
         deltaX = -deltaX;
         deltaY = -deltaY;
      }
      //
      // if this edge has a row indicator, then instead of carrying out expansion here, 
      // use the expansion from corresponding edge of row indicator.
      //
      RowIndicator ri = getRowIndicator();
      // With a row indicator, end edges double the probe, the negated probe and this line go to
      // RowIndicator.expand, and no scanning happens here.
      if (ri != null) {
         if (!start) {
            deltaX *= 2;
            deltaY *= 2;
         }
         ri.expand(line, -deltaX, -deltaY);
         expanded = true;
         return;
      }
      // zTop and zBot are the line's ends along the scanning axis: y for 90/270 and x for 180/360.
      int zTop, zBot;
      if (horizontal) {
         zTop = (int)line.getP1().getY();
         zBot = (int)line.getP2().getY();
      } else {
         zTop = (int)line.getP1().getX();
         zBot = (int)line.getP2().getX();
      }
      // First pass over the fitted span: each probe runs from point-delta to point+delta across
      // the line. Good probes add their barsInChar-3 element widths into widths, which are then
      // averaged over the count of good probes.
      double [] widths = new double[barsInChar-3];
      int i, count = 0;
      for (i=0; i<barsInChar-3; i++) widths[i] = 0.0;
      for (int z=zTop; z<=zBot; z++) {
         int x, y;
         if (horizontal) {
            y = z;
            x = (int)(gradient*y + intercept);
         } else {
            x = z;
            y = (int)(gradient*x + intercept);
         }
         int bars = parser.getBarWidths(x-deltaX, y-deltaY, x+deltaX, y+deltaY, barWidth, bwBound, bwBound);
         if (goodScan(-1, widths, bars, barWidth, symbWidth, debugger)) count++;
      }
      if (count > 0) 
         for (i=0; i<barsInChar-3; i++) widths[i] /= count;
      // Second pass walks z downward from zTop and stops once a bad probe lies more than
      // symbWidth/2 below the last position Goodness trusts. With count 0, goodScan gets flag 0
      // and checks only structure. Example: with symbWidth 10, good probes at zTop and zTop-1 and
      // bad ones below, the gap first exceeds 5 at zTop-7, so the start moves to zTop-1.
      Goodness g = new Goodness(zTop, false);
      for (int z=zTop; ; z--) {
         int x, y;
         if (horizontal) {
            y = z;
            x = (int)(gradient*y + intercept);
         } else {
            x = z;
            y = (int)(gradient*x + intercept);
         }
         int bars = parser.getBarWidths(x-deltaX, y-deltaY, x+deltaX, y+deltaY, barWidth, bwBound, bwBound);
         if (goodScan(count, widths, bars, barWidth, symbWidth, debugger)) {
            g.addTo(z);
         } else {
            // Only a trusted position beyond zTop moves the start; otherwise line.x1 and line.y1
            // stay as fitted.
            if (g.get()-z > symbWidth/2) {
               if (g.get() < zTop) {
                  if (horizontal) {
                     line.x1 = gradient*g.get() + intercept;
                     line.y1 = g.get();
                  } else {
                     line.y1 = gradient*g.get() + intercept;
                     line.x1 = g.get();
                  }
               }
               // Third pass mirrors the second upward from zBot; the scanning path returns only
               // from inside this loop.
               g = new Goodness(zBot, true);
               for (int z1=zBot; ; z1++) { 
                  if (horizontal) {
                     y = z1;
                     x = (int)(gradient*y + intercept);
                  } else {
                     x = z1;
                     y = (int)(gradient*x + intercept);
                  }
                  int bars1 = parser.getBarWidths(x-deltaX, y-deltaY, x+deltaX, y+deltaY, barWidth, bwBound, bwBound);
                  if (goodScan(count, widths, bars1, barWidth, symbWidth, debugger)) {
                     g.addTo(z1);
                  } else {
                  	  if (z1-g.get() > symbWidth/2) {
                         if (g.get() > zBot) {
                            if (horizontal) {
                                line.x2 = gradient*g.get() + intercept;
                                line.y2 = g.get();
                            } else {
                                line.y2 = gradient*g.get() + intercept;
                                line.x2 = g.get();
                            }
                         }
                         expanded = true;
                         return;
                  	  }                  	
                  }
               }
            }
         }
      }                 	
   }

   /*
    * determine if symbol widths seen in the scan within region defined by start and end point are 
    * characteristic of a bar-coded symbol which will match the symbol defined by this edge.
    */
   private final boolean goodScan(int flag, double [] widths, int bars, int [] barWidth, int symbWidth, Debarrer debugger) {
   	 // Adds element widths until the running sum reaches three quarters of symbWidth (integer
   	 // math). The element that reaches it must sit at an odd index and be at least half of
   	 // symbWidth wide, or the probe is rejected. Example: symbWidth 20 needs a sum of 15, and that
   	 // element must be at least 10 wide.
   	 int sum=0, i;
   	 for (i=0; i<bars; i++) {
         sum += barWidth[i];
         if (sum >= symbWidth*3/4) break;
   	 }
   	 if (i==bars) return false;   	
   	 if (i % 2 == 0) return false;
   	 if (barWidth[i] < symbWidth/2) return false;
     // The elements after it must number barsInChar-2 to barsInChar+2; the lower bound also keeps
     // every index read below within the first bars entries.
     int numbBars = bars-i-1;
     if ( numbBars <  barsInChar-2  ||  numbBars >  barsInChar+2 ) return false;
     if (flag == 0) return true;
     else if (flag > 0) {
        boolean good = true;
     	for (int k=0; k<barsInChar-3; k++) {
     	   if (Math.abs(barWidth[k+i+1] - widths[k]/2.0) > 2.0) {   // allow some rounding error
     	   	  if (barWidth[k+i+1] < widths[k]/2.0) {
     	   	     good = false;
     	   	  } else if (barWidth[k+i+1] > widths[k]*2.0) {
     	   	     good = false;
     	   	  }
     	   }
     	}
     	return good;
     } else {
        // add k-th bar width to the corresponding position in widths array:
        for (int k=i+1; k<i+barsInChar-2; k++) widths[k-i-1] += barWidth[k];
        return true;
     }
   }

}
