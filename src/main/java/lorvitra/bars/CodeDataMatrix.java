package lorvitra.bars;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Iterator;

/**
Class <code>CodeDataMatrix</code> provides methods to decode matrix symbols such as Data Matrix symbols.
The class extends the abstract class <code>CodeAbstract</code>.

@see lorvitra.bars.BarReader
@see lorvitra.bars.CodeAbstract
@see lorvitra.bars.Symbol
 */
class CodeDataMatrix extends CodeAbstract {
   private static final boolean DEBUG=false;

   // Compare Symbol class.
   // Create single dimensional arrays of the sine, cosine, tangent equivalent of angle (small angle increments).
   private static final int QUANTANGLE=100, QDELTA=1;
   private static final double[] sine=new double[2*QUANTANGLE],
                                 cosine=new double[2*QUANTANGLE],
                                 tangent=new double[2*QUANTANGLE],
                                 smallSine=new double[QDELTA],
                                 smallCosine=new double[QDELTA],
                                 smallTangent=new double[QDELTA];

   private int xWidth, xHeight;
   private int tileWidth, tileHeight;

   static final int NORTH=3, EAST=0, SOUTH=1, WEST=2, NO_DIRECTION=4;
   private static final int INTY=50;

   static {
      for (int t=0; t<2*QUANTANGLE; t++) {
         double theta=Math.PI*t/QUANTANGLE;
         sine[t/QDELTA]=Math.sin(theta);
         cosine[t/QDELTA]=Math.cos(theta);
         tangent[t/QDELTA]=Math.tan(theta);
      }
      for (int t=0; t<QDELTA; t++) {
         double theta=Math.PI*t/QUANTANGLE;
         smallSine[t]=Math.sin(theta);
         smallCosine[t]=Math.cos(theta);
         smallTangent[t]=Math.tan(theta);
      }
      Symbol.QUANTANGLE=QUANTANGLE;
      Symbol.sine=sine;
      Symbol.cosine=cosine;
      Symbol.tangent=tangent;
      Symbol.QDELTA=QDELTA;
      Symbol.smallSine=smallSine;
      Symbol.smallCosine=smallCosine;
      Symbol.smallTangent=smallTangent;
   } // static

   /**
   Indicate the width and height of the data available by the <code>BarReader</code> object.

    @param xWidth Indicates the width of the data available by the <code>BarReader</code> object.
    @param xHeight Indicates the height of the data available by the <code>BarReader</code> object.
    @param scanInterval The distance between scanlines.
        Values above 10 set the tile size to twice this value, otherwise tiles are 20 pixels square.
     @param debugger The input/output component that will support the reading.
    */
   CodeDataMatrix(int xWidth, int xHeight, int scanInterval, Debarrer debugger){
      super(debugger);
      this.xWidth=xWidth;
      this.xHeight=xHeight;
      tileWidth = tileHeight = 20;
      if (scanInterval > 10) tileWidth = tileHeight = scanInterval * 2;
   }

   //====
   // abstract method getSymbology placed in subclass.
   int getSymbology(){ return 5;}

   // abstract override boolean isChecksumEnforced placed in subclass.
   boolean isChecksumEnforced(){ return true;}

   // abstract method getStartWidthRatio placed in subclass.
   double getStartWidthRatio(){ return 0.0;}

   // method getEndWidthRatio placed in subclass.
   double getEndWidthRatio(){ return 0.0;}
   //====

   //====
   // abstract override isValidNumberOfBars placed in subclass.
   int isValidNumberOfBars(int barsTotal){ return -1;}

   // abstract method makeString placed in subclass.
   String makeString(String code){ return "";}

   // abstract method final int parseScanLine placed in subclass.
   final int parseScanLine(int pos, int row, int barsTotal, int[] barWidth, int readDirection, int bwBound){
		int smallestAdded=Integer.MAX_VALUE;
		return smallestAdded;
   }

   // abstract method boolean parseScanLine placed in subclass.
   boolean parseScanLine(int barsTotal, int barWidth[], Edge startEdge, Edge endEdge){
      return false;
   }
   //====

   //====================
   /**
   Read the data. This is the core of the class. The image is divided into tiles, regions of high contrast
   are located and each candidate region is examined for a matrix symbol. The parameter <code>bwBound</code>
   is the boundary level in terms of intensity that differentiates a black and white pixel.
   <code>barsToRead</code> indicates the number of symbols that should be returned. If zero or less it means
   return all symbols available.
  @param parser The <code>BarReader</code> object reference that provides the <code>BarCode</code> data.
    @param bwBound The threshold level that determines a black or white value.
    @param allBars An unsorted <code>java.util.ArrayList</code> of the <code>BarCode</code>s successfully read as a result of the call to
        this method. This method inserts the values read directly into the list.
    @param rainbow Colour statistics of the image, filled in when not yet counted.
    @param barsToRead Indicates the number of bars to read.
 @see  lorvitra.bars.BarCode
 */
   void read(BarReader parser, int bwBound, java.util.ArrayList allBars, BarReader.Rainbow rainbow,
                                                                        int barsToRead){
      if (xWidth < tileWidth || xHeight < tileHeight) return;

      int x, xMax, y, yMax;

// Divide data into tiles.
// Obtain average intensity of each tile.
      yMax=xHeight/tileHeight;
      // A remainder of one pixel adds no tile, because that tile would hold only the unsampled
      // last row and so count no pixels.
      if (xHeight%tileHeight > 1) yMax++;
      xMax=xWidth/tileWidth;
      if (xWidth%tileWidth > 1) xMax++;

      int[][] intensity=new int[yMax][xMax];
      bwBound=createTileData(parser, bwBound, yMax, xMax, intensity, rainbow);

// intensity is an array of values ranging from 0 to 255.
// Use slabsAv to find the where the intensity changes are most pronounced.
      int[][]slabsAv=new int[yMax][xMax];
      // Every block size from 1 up to the smaller tile dimension adds to slabsAv, so tiles covered
      // by many mid-contrast blocks of several sizes score highest.
      for (int i=1; i<=Math.min(xMax,yMax); i++) conflate(intensity, i, slabsAv);

      Rectangle imageRect=new Rectangle(0,0,xWidth,xHeight);

// Loop through data.
// Loop exit occurs when no suitable segments left.
// slabsAv tells us where to start looking for matrix symbols.
// Find the peak amount and begin scan there.
// Then determine the region of interest (e.g. the group containing the matrix).
// Skip the region when the same region of interest is obtained again.
      Rectangle lastRect=new Rectangle(0,0,0,0),
                rectTiles=null,rectRoi=null;
      Point peak=null,midPoint=null;
      int xMaxSlabsAv=-1, yMaxSlabsAv=-1;
      int barsReadCount=0;
      ArrayList polyList=new ArrayList();  /* History of earlier symbols used. */
      while (true) {
         // After a pass the previous peak is zeroed so get2dArrayMax moves on; without this the
         // loop would pick the same tile again on a repeated region.
         if (lastRect.width!=0 && lastRect.height!=0) {
            slabsAv[yMaxSlabsAv][xMaxSlabsAv]=0;
         }
         peak=get2dArrayMax(slabsAv);
         xMaxSlabsAv=peak.x; yMaxSlabsAv=peak.y;
         // get2dArrayMax returns (0,0) when every entry is zero, so this test on the returned cell
         // is what ends the loop.
         if (slabsAv[yMaxSlabsAv][xMaxSlabsAv] == 0) break;
         
         rectTiles=getRegionOfInterest(xMaxSlabsAv,yMaxSlabsAv,intensity);

         if (rectTiles.width == 0 && rectTiles.height == 0) {
            slabsAv[yMaxSlabsAv][xMaxSlabsAv]=0;
            continue;
         }

         // A region equal to the last one is skipped after zeroing its peak, which prevents
         // rescanning it endlessly.
         if (lastRect.width!=0 && lastRect.height!=0 && rectTiles.equals(lastRect)) continue;
         lastRect=rectTiles;
         rectRoi=new Rectangle(rectTiles.x*tileWidth, rectTiles.y*tileHeight,
                                 rectTiles.width*tileWidth, rectTiles.height*tileHeight);
         // The margin tiles and partial last tiles can reach past the image, so the region is
         // clipped to it.
         rectRoi=rectRoi.intersection(imageRect);
         midPoint=new Point(rectRoi.x+rectRoi.width/2, rectRoi.y+rectRoi.height/2);

         int[][][] houghSpace=houghTransformEdge(parser, bwBound, rectRoi, midPoint);

// Find the angle with the most hits.
// Total matching angles per quadrant
         int q=QUANTANGLE*2;
         int[] angles=new int[q];
         for (int theta=0; theta<q; theta++) {
// Determine matches per theta per quadrant.
// Take the best.
            for (int i=0; i<4; i++) {
               int maxHough=0;
               for (int j=0; j<houghSpace[i][0].length; j++) {
                  if (houghSpace[i][theta][j]>maxHough) {
                     maxHough=houghSpace[i][theta][j];
                  }
               }
               angles[theta]+=maxHough;
            } // all quadrants
      } // for theta

// Combine results from all quadrants.
         int[] combinedAngles=new int[q/4];
         // A square's four edges lie a quarter turn apart, so folding the four quarter-turn
         // offsets together scores all edges at one orientation in 0 to 49.
         for (int i=0; i<q/4; i++) {
            combinedAngles[i]=angles[i]
                  +angles[i+q/4]
                  +angles[i+q/2]
                  +angles[i+3*q/4];
         }

// The best angle is where we obtained the best total value.
         int orientation=0, max=0;
         for (int i=0; i<q/4; i++) {
            if (combinedAngles[i]>max) {
               orientation=i;
               max=combinedAngles[i];
            }
         }
         // With QDELTA of 1 the smallSine tables hold only angle zero, so the split into coarse
         // and fine parts keeps the coarse value unchanged.
         orientation*=QDELTA;

// Now that we know the best angle, let's get the best distance to the shoulders.
         int[][] hSpace=houghTransformDirected(parser, bwBound, orientation, rectRoi, midPoint);
         int[] rShoulder=new int[4];
         for (int i=0; i<4; i++) {
            rShoulder[i]=getShoulder(hSpace[i]);
         }

         // Dark pixels beyond a shoulder mean the rectangle held other marks, so the transform is
         // repeated inside the first polygon.
         boolean stuffBeyondShoulder=false;
         findStuff:
         for (int i=0; i<4; i++) {
            for (int j=rShoulder[i]; j<hSpace[i].length; j++) {
               int val=hSpace[i][j];
               if (val>0) {
                  stuffBeyondShoulder=true;
                  break findStuff;
               }
            }
         } // for all quadrants

            Polygon poly=getPolygonFromShoulders(midPoint, orientation, rShoulder);

// If there is data beyond the shoulders, repeat the transform using this poly as the boundary.
            if (stuffBeyondShoulder) {
               hSpace=houghTransformDirected(parser, bwBound, orientation, poly, midPoint);
               for (int i=0; i<4; i++) {
                  rShoulder[i]=getShoulder(hSpace[i]);
               }
               poly=getPolygonFromShoulders(midPoint, orientation, rShoulder);
            } // call Hough again


// Mark off the tiles this symbol occupies so they are not considered again.
            Rectangle tileRect=new Rectangle(0, 0, tileWidth, tileHeight);
            for (x=0; x<xMax; x++) {
               for (y=0; y<yMax; y++) {
                  tileRect.x=x*tileWidth;
                  tileRect.y=y*tileHeight;
                  if (poly.intersects(tileRect)) slabsAv[y][x]=0;
               }
            }

// Let's look for a rectangular or square symbol.
            int across=rShoulder[0]+rShoulder[2];
            int down=rShoulder[1]+rShoulder[3];
            // Shoulder sums below 10 pixels are too small to hold a symbol.
            if (across < 10 || down < 10) continue;
            double aspectRatio=(double)Math.max(across,down)/(double)Math.min(across,down);
            // Ratios between 1.2 and 1.7 or above 4.8 fit neither a square nor a rectangular
            // symbol; cornerTransform applies the same bands to the histograms.
            if (aspectRatio > 1.2 && aspectRatio < 1.7 ||
                                            aspectRatio > 4.8) continue;

// Check that poly has not been looked at before.
            for (int i=0; i<polyList.size(); i++) {
               Polygon p=(Polygon)polyList.get(i);
                  if (polygonIntercept(p, poly)) {
                     poly=null;
                     break;
                  }
            } // for polygon
            if (poly==null) continue;

// Larger symbols are first tried with a coarser sampling interval.
            Rectangle bounds=poly.getBounds();
            max=Math.max(bounds.width,bounds.height);
            int interval=1;
            // A side of 450 pixels or more is first sampled every third pixel, 300 to 449 every
            // second; finer intervals follow down to 1 if reading fails.
            if (max>=450) interval=3;
            else if (max>=300) interval=2;

// Stop at the first interval whose symbol reads.
            Symbol symbol=null;
            for (int i=interval; i>0; i--) {
               symbol=cornerTransform(i, parser, bwBound, orientation, poly);
               if (symbol!=null) {
                  if (symbol.read()) break;
                  symbol.flush(); symbol=null;
               }
            }

            if (symbol==null) continue;

            allBars.add(new BarCode(symbol.text, poly, 5, bwBound, debugger));
            if (barsToRead>0) {
               barsReadCount++;
// If we found the required number quit now.
               if (barsReadCount>=barsToRead) break;
            }
            polyList.add(poly);

// Clear the intensity of the tiles this symbol occupies.
            tileRect=new Rectangle(0, 0, tileWidth, tileHeight);
            for (x=0; x<xMax; x++) {
               for (y=0; y<yMax; y++) {
                  tileRect.x=x*tileWidth;
                  tileRect.y=y*tileHeight;
                  // Clearing intensity stops later region growing from extending into a decoded
                  // symbol.
                  if (poly.intersects(tileRect)) intensity[y][x]=0;
               }
            }
            symbol.flush(); symbol=null;
      }
   } // read
   //--------------------

   // Do p1 and p2 occupy the same space.
   private boolean polygonIntercept(Polygon p1, Polygon p2) {
      // This compares corner containment only, so two polygons that cross without either holding a
      // corner of the other count as separate.
      if (!p1.getBounds().intersects(p2.getBounds())) return false;
      for (int n=0; n<p1.npoints; n++) {
         if (p2.contains(p1.xpoints[n], p1.ypoints[n])) return true;
      }
      for (int n=0; n<p2.npoints; n++) {
         if (p1.contains(p2.xpoints[n], p2.ypoints[n])) return true;
      }
      return false;
   }

   // Where does the data become 'thin'.
   private int getShoulder(int[] vals) {
      int rTot=vals[0];
      int r=1;
      while (r<vals.length) {
         int val=vals[r];
         // The run stops at the first value no more than 1/25 of the running mean, e.g. a mean of
         // 500 stops at 20 or less.
         if (val <= rTot/r/25) break;
         rTot+=val;
         r++;
      }
      // The value returned is one past the last index, counting back from the stop point, whose
      // value exceeds half the mean of the accepted run; it is 0 when none does.
      rTot/=r;
      while (true) {
         if (--r<0) break;
         if (vals[r] > rTot/2) break;
      }
      return r+1;
   }

   // Return a polygon depending on the angle and the distance to the shoulder.
   private Polygon getPolygonFromShoulders(Point midPoint, int orientation, int rShoulder[]) {
      int[] xPoly=new int[4];
      int[] yPoly=new int[4];
      // Angle sum rule: the coarse table entry is combined with the fine one to give cos and sin
      // of orientation.
      double cos=cosine[orientation/QDELTA]*smallCosine[orientation%QDELTA]
                 -sine[orientation/QDELTA]*smallSine[orientation%QDELTA];
      double sin=sine[orientation/QDELTA]*smallCosine[orientation%QDELTA]
                 +cosine[orientation/QDELTA]*smallSine[orientation%QDELTA];
      double d;
      // Rounding away from zero keeps each corner at or outside the shoulder distance, so edge
      // pixels stay inside the polygon.
      d=rShoulder[0]*cos-rShoulder[1]*sin; int i; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); xPoly[0]=midPoint.x+i;
      d=rShoulder[0]*sin+rShoulder[1]*cos; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); yPoly[0]=midPoint.y+i;

      d=-rShoulder[1]*sin-rShoulder[2]*cos; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); xPoly[1]=midPoint.x+i;
      d=rShoulder[1]*cos-rShoulder[2]*sin; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); yPoly[1]=midPoint.y+i;

      d=-rShoulder[2]*cos+rShoulder[3]*sin; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); xPoly[2]=midPoint.x+i;
      d=-rShoulder[2]*sin-rShoulder[3]*cos; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); yPoly[2]=midPoint.y+i;

      d=rShoulder[3]*sin+rShoulder[0]*cos; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); xPoly[3]=midPoint.x+i;
      d=-rShoulder[3]*cos+rShoulder[0]*sin; if (d<0) i=(int)Math.floor(d); else i=(int)Math.ceil(d); yPoly[3]=midPoint.y+i;
      return new Polygon(xPoly, yPoly, 4);
   }  /* getPolygonFromShoulders. */

   // Create intensity data.
   private int createTileData(BarReader parser, int bwBound, int yMax, int xMax, int[][] intensity,
                    BarReader.Rainbow rainbow) {
      int pixelCount;

      for (int yi=0; yi<yMax; yi++) {
         for (int xi=0; xi<xMax; xi++) {
            pixelCount=0;
            int y=0;
            for (int yj=0; yj<tileHeight; yj++) {
               if (yj==0) y=yi*tileHeight;
               else y++;
               // The last image row and column are never sampled, so the pixel lookups stay inside
               // the image.
               if (y==xHeight-1) break;
               int x=0;
               for (int xj=0; xj<tileWidth; xj++) {
                  if (xj==0) x=xi*tileWidth;
                  else x++;
                  if (x==xWidth-1) break;
                  pixelCount++;
                  int pixelIntensity=parser.getPixelIntensity(x, y);
                  if (!rainbow.coloursCounted) rainbow.colourCount[pixelIntensity]++;
                  if (pixelIntensity>=bwBound) intensity[yi][xi]+=255;
               }
            }
            // pixelCount is zero when a tile starts on the last row or column, which throws
            // ArithmeticException; the rounding in read only adds a partial tile when at least two
            // spare pixels remain.
            intensity[yi][xi]/=pixelCount;
         }
      }

      if (!rainbow.coloursCounted) {
         int colour1=0, colour2=0;
         rainbow.numbColours=0;
         for (int i=0; i<256; i++) {
            if (rainbow.colourCount[i]!=0) {
               if (rainbow.numbColours==0) colour1=i;
               if (rainbow.numbColours==1) colour2=i;
               rainbow.numbColours++;
            }
         }
         rainbow.coloursCounted=true;
         // With exactly two grey levels, bwBound is moved to their midpoint unless it already
         // separates them, e.g. levels 0 and 255 with bwBound 255 give 127.
         if (rainbow.numbColours==2) {
// Correct bwBound if necessary.
            if (colour1>=bwBound || colour2<bwBound) {
               for (int yi=0; yi<yMax; yi++) {
                  for (int xi=0; xi<xMax; xi++) {
                    intensity[yi][xi]=0;
                  }
               }
               // coloursCounted is already true, so this second pass only rebuilds the tiles and
               // cannot recurse again.
               bwBound=createTileData(parser, (colour1+colour2)/2, yMax, xMax, intensity,
                                         rainbow);
            }
            // biColourSeparator is set only for two-level images, and always to the threshold the
            // tiles were finally built with.
            rainbow.biColourSeparator=bwBound;
         }
      }
      return bwBound;
   } // createTileData
   //--------------------

   //----
   // Accumulate the contrast of each numb x numb block of tiles into slabsAv.
   private void conflate(int[][] intensity, int numb, int[][] slabsAv) {

      int height=intensity.length;
      int width=intensity[0].length;

      // inty has one entry per block position, so a block size equal to a dimension gives a single
      // row or column.
      int inty[][]=new int[height-numb+1][width-numb+1];
      int[] quadrant=new int[4];
      int[] tilesInQuadrant=new int[4];
      int numbSquared=numb*numb, numbHalf=numb/2;
      for (int h=0; h<=height-numb; h++) {
         for (int w=0; w<=width-numb; w++) {
// Look a the four quadrants of this area.
// Load up the quadrants with the intensity values in the respective area.
// If any quadrant is at either extreme then omit the piece of slab all together.
            for (int q=0; q<4; q++) {
               quadrant[q]=0; tilesInQuadrant[q]=0;
            }
            for (int y=0; y<numbHalf; y++) {
               for (int x=0; x<numbHalf; x++) {
                  quadrant[0]+=intensity[h+y][w+x]; tilesInQuadrant[0]++;
               }
               for (int x=numbHalf; x<numb; x++) {
                  quadrant[1]+=intensity[h+y][w+x]; tilesInQuadrant[1]++;
               }
            }
            for (int y=numbHalf; y<numb; y++) {
               // For odd numb the lower and right quadrants take the extra row and column.
               for (int x=0; x<numbHalf; x++) {
                  quadrant[2]+=intensity[h+y][w+x]; tilesInQuadrant[2]++;
               }
               for (int x=numbHalf; x<numb; x++) {
                  quadrant[3]+=intensity[h+y][w+x]; tilesInQuadrant[3]++;
               }
            }
            boolean breakFlag=false;
            for (int q=0; q<4; q++) {
// A single tile leaves three quadrants empty; skip those.
               if (numb==1 && tilesInQuadrant[q]==0) continue;
               int z=quadrant[q]/tilesInQuadrant[q];
               // A quadrant averaging below 50 or above 205 is nearly solid dark or light, so the
               // whole block is left out.
               if (z<50 || z>205) {
                  breakFlag=true;
                  break;
               }
               inty[h][w]+=quadrant[q];
            }
            if (breakFlag) {
               inty[h][w]=0;
               continue;
            }

            inty[h][w]/=numbSquared;
// Fold the intensity into the range 0-127.
            if (inty[h][w]>127) inty[h][w]=255-inty[h][w];

// Spread a normalised contribution over the block.
            int contrib=inty[h][w]/numbSquared;
            for (int y=0; y<numb; y++) {
               for (int x=0; x<numb; x++) {
                  slabsAv[h+y][w+x]+=contrib;
               }
            }
         } // for width
      } // for height
   } // conflate
   //--------------------

   //--------------------
   // Get largest point and return it.
   private Point get2dArrayMax(int[][] array) {
      int w=array[0].length, h=array.length;
      int max=0, x, y, xMax=0, yMax=0;

      for (y=0; y<h; y++) {
         for (x=0; x<w; x++) {
            // Ties keep the first cell in row order; an all-zero array returns (0,0).
            if (array[y][x]>max) {
               max=array[y][x];
               xMax=x;
               yMax=y;
            }
         }
      }
      return new Point(xMax,yMax);
   }
   //--------------------

   // Grow a tile region from (xS, yS) towards the neighbouring tiles with the most contrast.
   private Rectangle getRegionOfInterest(int xS, int yS, int[][] intensity) {
      int x, y, yTiles=intensity.length, xTiles=intensity[0].length;
      int width=1;
      int height=1;
      while (true) {
         int inty=0;
         for (y=yS; y<yS+height; y++) {
            for (x=xS; x<xS+width; x++) {
               inty+=intensity[y][x];
            }
         }
         // Region contrast is folded like conflate, with a neighbour needing at least 50 to extend
         // and a final region needing at least 64 to be kept.
         inty/=(height*width);
         if (inty>127) inty=255-inty;

// Make a note of the surrounding areas to see their intensity.
         int[] additionalInty=new int[4];
         for (x=xS; x<xS+width; x++) {
            // Index 0 is right, 1 below, 2 left and 3 above, matching EAST, SOUTH, WEST and NORTH.
            if (yS>0) additionalInty[NORTH]+=intensity[yS-1][x];
            if (yS+height < yTiles) additionalInty[SOUTH]+=intensity[yS+height][x];
         }
         additionalInty[NORTH]/=width;
         additionalInty[SOUTH]/=width;
         for (y=yS; y<yS+height; y++) {
            if (xS>0) additionalInty[WEST]+=intensity[y][xS-1];
            if (xS+width < xTiles) additionalInty[EAST]+=intensity[y][xS+width];
         }
         additionalInty[WEST]/=height;
         additionalInty[EAST]/=height;
         for (int k=0; k<4; k++) {
            if (additionalInty[k]>127) additionalInty[k]=255-additionalInty[k];
         }
// Get the greatest intensity.
         int maxVal=0, maxIndex=-1;
         for (int k=0; k<4; k++) {
            if (additionalInty[k]>maxVal) {
               maxVal=additionalInty[k];
               maxIndex=k;
            }
         }

         // Growth stops when no neighbour has enough contrast, so the region always covers at
         // least the starting tile.
         if (maxIndex==-1 || maxVal<50) {
// A region of low contrast is skipped.
            if (inty<64) return new Rectangle(0,0,0,0);
            break;
         }

         switch (maxIndex) {
            case SOUTH: height++; break;
            case NORTH: yS--; height++; break;
            case EAST: width++; break;
            case WEST: xS--; width++; break;
         }
      } // while
// Add a margin of one tile where possible.
      if (xS>0) {xS--; width++;}
      if (yS>0) {yS--; height++;}
      if (xS+width<xTiles) width++;
      if (yS+height<yTiles) height++;
      return new Rectangle(xS,yS,width,height);
   }
   //--------------------


   //<====================
   // Now we know the rotation, build histograms along both symbol axes and try to form a symbol.
   private Symbol cornerTransform(int delta, BarReader parser, int bwBound, int orientation, Polygon poly) {
      Symbol symbol=null;
      Rectangle rect=poly.getBounds();

      int theta, cornerH, cornerW;
      // Orientations below a quarter of QUANTANGLE use corners 1 and 0; larger ones take the angle
      // a quarter turn back and use corners 3 and 2.
      if (orientation<QUANTANGLE/4) {
         theta=orientation; cornerH=1; cornerW=0;
      } else {
         theta=2*QUANTANGLE-(QUANTANGLE/2-orientation); cornerH=3; cornerW=2;
      }
// The histograms are at right angles.
      double cos=cosine[theta/QDELTA]*smallCosine[theta%QDELTA]-sine[theta/QDELTA]*smallSine[theta%QDELTA];
      double sin=sine[theta/QDELTA]*smallCosine[theta%QDELTA]+cosine[theta/QDELTA]*smallSine[theta%QDELTA];
      double tan=(tangent[theta/QDELTA]+smallTangent[theta%QDELTA])
                /(1-tangent[theta/QDELTA]*smallTangent[theta%QDELTA]);
// Scale the data.  Delta is a parameter.
      int[] histoH=new int[(int)((poly.ypoints[cornerH]-poly.ypoints[2])*cos
                            -(poly.xpoints[cornerH]-poly.xpoints[2])*sin)/delta];
      int[] histoW=new int[(int)((poly.xpoints[cornerW]-poly.xpoints[1])*cos
                            +(poly.ypoints[cornerW]-poly.ypoints[1])*sin)/delta];
// Projection of the bounding rectangle origin onto each histogram axis.
      double ycHistoHProj=(rect.y-poly.ypoints[2])*cos-(rect.x-poly.xpoints[2])*sin;
      double xcHistoWProj=(rect.x-poly.xpoints[1])*cos+(rect.y-poly.ypoints[1])*sin;
      ycHistoHProj/=delta;
      xcHistoWProj/=delta;
// Precalculate tangent values.
      int maxSide=Math.max(rect.width,rect.height);
      int[] ztan=new int[maxSide];
      // ztan gives the cross-axis offset for each step, so a dark run can be followed along the
      // tilted axis using only integer steps.
      for (int i=0; i<maxSide; i++) ztan[i]=(int)(i*tan);
      int polyWidth=rect.width/delta, polyHeight=rect.height/delta;
      if (rect.width%delta > 0) polyWidth++;
      if (rect.height%delta > 0) polyHeight++;

// 0 marks a dark pixel inside the polygon, 1 anything else.
      byte[][] polyPixels=new byte[polyWidth][polyHeight];
// Set non-polygon pixels to white.
      for (int y=0; y<rect.height; y+=delta) {
         for (int x=0; x<rect.width; x+=delta) {
            // Samples outside the polygon count as white, so runs stop at the polygon edge as well
            // as at light pixels.
            if (parser.getPixelIntensity(rect.x+x, rect.y+y) >= bwBound || !poly.contains(rect.x+x, rect.y+y)) {
               polyPixels[x/delta][y/delta]=1;
            } else {
               polyPixels[x/delta][y/delta]=0;
            }
         }
      }

      int[][] cornerSpace=new int[polyWidth][polyHeight];
      double yTemp;
      double xTemp;
// Counting begins at top left, start with the constants.
      for (int y=0; y<polyHeight; y++) {
         yTemp=y*cos+ycHistoHProj;
         xTemp=y*sin+xcHistoWProj;
         for (int x=0; x<polyWidth; x++) {
            if (polyPixels[x][y]==1) continue;
            int yh=(int)(yTemp-x*sin);
            // Each dark sample adds the length of its dark run along one axis to the bin for its
            // position on the other, so solid lines give tall peaks.
            if (yh>=0 && yh<histoH.length) {
               // Follow the dark run along the symbol axis on both sides.
               int y2;
               for (int m=x-1; m>=0; m--) {
                  y2=y-ztan[x-m];
                  if (y2<0 || y2>=polyHeight || polyPixels[m][y2]!=0) {
                     break;
                  }
                  histoH[yh]++;
                  cornerSpace[x][y]++;
               }
               for (int m=x+1; m<polyWidth; m++) {
                  y2=y+ztan[m-x];
                  if (y2<0 || y2>=polyHeight || polyPixels[m][y2]!=0) {
                     break;
                  }
                  histoH[yh]++;
                  cornerSpace[x][y]++;
               }
            }
            int xw=(int)(xTemp+x*cos);
            if (xw>=0 && xw<histoW.length) {
               // Follow the dark run along the other symbol axis on both sides.
               int x2;
               for (int m=y-1; m>=0; m--) {
                  x2=x+ztan[y-m];
                  if (x2<0 || x2>=polyWidth || polyPixels[x2][m]!=0) {
                     break;
                  }

                  histoW[xw]++;
                  cornerSpace[x][y]++;
               }
               for (int m=y+1; m<polyHeight; m++) {
                  x2=x-ztan[m-y];
                  if (x2<0 || x2>=polyWidth || polyPixels[x2][m]!=0) {
                     break;
                  }
                  histoW[xw]++;
                  cornerSpace[x][y]++;
               }
            }
         }
      }

      int averageH=0, maxH=0;
      for (int i=0; i<histoH.length; i++) {
         averageH+=histoH[i];
         if (histoH[i]>maxH) maxH=histoH[i];
      }
      // An empty histogram throws ArithmeticException here before the maxH test; a flat one is
      // rejected because it shows no solid edge lines.
      averageH/=histoH.length;
      if (maxH==0) return null;
// Reject when the average is more than a third of the maximum.
      if (averageH > maxH/3) return null;

      int averageW=0, maxW=0;
      for (int i=0; i<histoW.length; i++) {
         averageW+=histoW[i];
         if (histoW[i]>maxW) maxW=histoW[i];
      }
      averageW/=histoW.length;
      if (maxW==0) return null;
// Reject when the average is more than a third of the maximum.
      if (averageW > maxW/3) return null;
// Follow histograms and find peak values.
      double dH=histoH.length;
      double dW=histoW.length;
// Square symbols have a ratio below 1.2, rectangular ones between 1.7 and 4.8.
      double aspectRatio=Math.max(dH,dW)/Math.min(dH,dW);
      boolean isRectangularSymbol;
      if (aspectRatio < 1.2) isRectangularSymbol=false;
      else if (aspectRatio < 1.7 || aspectRatio > 4.8) return null;
      else isRectangularSymbol=true;

      int[] peaksH=null;
      int[] peaksW=null;
      // A square symbol tries the unforced peaks first and forces one peak each only if the two
      // counts differ or either fails.
      if (!isRectangularSymbol) {
         peaksH=peaksPlease(histoH, maxH, averageH, 0);
         peaksW=peaksPlease(histoW, maxW, averageW, 0);
         if (peaksH==null || peaksW==null || peaksH.length!=peaksW.length) {
            peaksH=peaksPlease(histoH, maxH, averageH, 1);
            peaksW=peaksPlease(histoW, maxW, averageW, 1);
         }
      } else if (aspectRatio > 2.7) {
         peaksH=peaksPlease(histoH, maxH, averageH, dH>dW?2:1);
         peaksW=peaksPlease(histoW, maxW, averageW, dH>dW?1:2);
      } else {
         peaksH=peaksPlease(histoH, maxH, averageH, dH>dW?3:1);
         peaksW=peaksPlease(histoW, maxW, averageW, dH>dW?1:3);
      }
      if (peaksH!=null && peaksW!=null) {
         int[] scaledX=new int[poly.npoints];
         int[] scaledY=new int[poly.npoints];
         for (int i=0; i<poly.npoints; i++) {
            // The polygon is divided by delta so its corners match the polyPixels grid.
            scaledX[i]=poly.xpoints[i]/delta;
            scaledY[i]=poly.ypoints[i]/delta;
         }
         Polygon scaledPoly=new Polygon(scaledX, scaledY, poly.npoints);
         symbol=new Symbol(scaledPoly, polyPixels, peaksH, peaksW, cornerSpace, orientation,
                                                                   isRectangularSymbol, debugger);
      }
      return symbol;
   } // cornerTransform
   //====================>

   //====================
   // A histogram peak: centre position, width and area above the threshold.
   private class Peak {
      int pos;
      int width;
      int area;
      Peak(int pos, int width, int area) {
         this.pos=pos;
         this.width=width;
         this.area=area;
      }
   } // Peak subclass.

   // Find the peaks of a histogram and return their positions, or null if they do not form a valid pattern.
   private int[] peaksPlease(int[] val, int max, int average, int force) {

// Follow the data.
// Store the peak centre, width and area above twice the average.

      int length=val.length;
      ArrayList peakList=new ArrayList();
      Peak pk;
      int maxArea;
      boolean inPeak=false;
      Iterator it;
      int peakStart=0, peakArea=0, peakWidth;
      for (int i=0; i<length; i++) {
         // A peak is a run of bins above twice the average; its position is the bin where half its
         // area above that level is reached.
         if (val[i] > average*2) {
            if (!inPeak) {
               peakStart=i;
               inPeak=true;
               peakArea=0;
            }
            peakArea+=(val[i]-average*2);
         } else if (inPeak) {
            int area=0, j=peakStart;
            for ( ; j<i; j++) {
               area+=(val[j]-average*2);
               if (area >= peakArea/2) break;
            }
            int midPeak=j;
            peakWidth=(i-peakStart);
            peakList.add(new Peak(midPeak, peakWidth, peakArea));
            inPeak=false;
         }
      }
      if (inPeak) {
         int area=0, j=peakStart;
         for ( ; j<length; j++) {
            area+=(val[j]-average*2);
            if (area >= peakArea/2) break;
         }
         int midPeak=j;
         peakWidth=(length-peakStart);
         peakList.add(new Peak(midPeak, peakWidth, peakArea));
      }

// Discard peaks with less than a tenth of the largest area.
      maxArea=0;
      it=peakList.iterator();
      while (it.hasNext()) {
         pk=(Peak)it.next();
         if (pk.area>maxArea) maxArea=pk.area;
      }
      it=peakList.iterator();
      ArrayList tempList=new ArrayList();
      while (it.hasNext()) {
         pk=(Peak)it.next();
         // Peaks under a tenth of the largest area are dropped, e.g. 45 is dropped when the
         // largest is 500.
         if (pk.area>=maxArea/10) tempList.add(pk);
      }
      peakList=tempList;
// force: 0 leaves the peaks as found, 1 or 2 limits them to that number, 3 is treated as 2.
      int f=force; if (force==3) f=2;
      // When one peak is wanted from two, the one further from either end is dropped.
      if (f==1 && peakList.size()==2) {
// Drop furthest from edge.
         Peak pk1=(Peak)peakList.get(0);
         Peak pk2=(Peak)peakList.get(1);
         int sideDist1=Math.min(pk1.pos, length-pk1.pos);
         int sideDist2=Math.min(pk2.pos, length-pk2.pos);
         int furthestFromSide=sideDist1>sideDist2?0:1;
         peakList.remove(furthestFromSide);
      }

      if (f==1 || f==2) {
// Force number of peaks to 1 or 2.
// Take the highest area values
         while (peakList.size()>f) {
            int index=0;
            int minArea=Integer.MAX_VALUE, minIndex=0;
            do {
               pk=(Peak)peakList.get(index);
               if (pk.area<minArea) {
                  minArea=pk.area;
                  minIndex=index;
               }
               index++;
            } while (index<peakList.size());
            peakList.remove(minIndex);
         }
      }

      int numbPeaks=-1;
      // peaksPositionCheck may drop a peak, so it is repeated until the count holds; null at any
      // step rejects the histogram.
      do {
         numbPeaks=peakList.size();
         peakList=peaksPositionCheck(peakList, length);
         if (peakList==null) return null;
      } while (peakList.size() != numbPeaks);

      int[] peaksPos=new int[peakList.size()];
      for (int i=0; i<peaksPos.length; i++) {
         pk=(Peak)peakList.get(i);
         peaksPos[i]=pk.pos;
      }
      return peaksPos;
   }
   //--------------------

   // Check the peak positions and widths against the patterns accepted for 1, 2, 4 or 6 peaks.
   private ArrayList peaksPositionCheck(ArrayList peakList, int length) {
      int[] peaksPos,peaksWidth,peaksArea;
      int numbPeaks;

      numbPeaks=peakList.size();
      peaksPos=new int[numbPeaks];
      peaksWidth=new int[numbPeaks];
      peaksArea=new int[numbPeaks];
      for (int n=0; n<numbPeaks; n++) {
         Peak pk=(Peak)peakList.get(n);
         peaksPos[n]=pk.pos;
         peaksWidth[n]=pk.width;
         peaksArea[n]=pk.area;
      }

      // Only 1, 2, 4 or 6 peaks are accepted, and in each case a peak must lie near an end, within
      // 1/8, 1/32, 1/64 or 1/120 of the length.
      switch (peakList.size()) {
      default:
         return null;
         case 0: return null;
         case 3:
            return null;
         case 5:
            return null;
         case 7:
            return null;

      case 1: if (peaksPos[0]>length/8 && peaksPos[0]<length*7/8) return null;
            if (!isWidthValid(peaksWidth,length/4)) return null;
            break;
         case 2:
            if (peaksPos[0]>length/32 && peaksPos[1]<length*31/32) return null;
            int centreLeft=length/2-length/16;
            int centreRight=length/2+length/16;
            // With one end peak and the other not near the centre, the second is dropped only if
            // it has the smaller area, leaving one peak.
            if (peaksPos[0]<=length/32 && (peaksPos[1]<centreLeft || peaksPos[1]>centreRight)) {
               if (peaksArea[1]<peaksArea[0]) {
                  peakList.remove(1);
                  return peakList;
               } else return null;
            } else if (peaksPos[1]>=length*31/32 && (peaksPos[0]<centreLeft || peaksPos[0]>centreRight)) {
               if (peaksArea[0]<peaksArea[1]) {
                  peakList.remove(0);
                  return peakList;
               } else return null;
            }
            if (!isWidthValid(peaksWidth,length/16)) return null;
            break;
         case 4:
            // For 4 and 6 peaks the middle peak opposite the end peak must lie near the centre,
            // the spacing must be even and no peak may be wide.
            if (peaksPos[0]>length/64 && peaksPos[3]<length*63/64) return null;
            centreLeft=length/2-length/32;
            centreRight=length/2+length/32;
            if (peaksPos[0]<=length/64 && (peaksPos[2]<centreLeft || peaksPos[2]>centreRight)) return null;
            if (peaksPos[3]>=length*63/64 && (peaksPos[1]<centreLeft || peaksPos[1]>centreRight)) return null;
            if (!isEqualSpacing(peaksPos)) return null;
            if (!isWidthValid(peaksWidth,length/32)) return null;
            break;
         case 6:
            if (peaksPos[0]>length/120 && peaksPos[5]<length*119/120) return null;
            centreLeft=length/2-length/60;
            centreRight=length/2+length/60;
            if (peaksPos[0]<=length/120 && (peaksPos[3]<centreLeft || peaksPos[3]>centreRight)) return null;
            if (peaksPos[5]>=length*119/120 && (peaksPos[2]<centreLeft || peaksPos[2]>centreRight)) return null;
            if (!isEqualSpacing(peaksPos)) return null;
            if (!isWidthValid(peaksWidth,length/60)) return null;
            break;
         }
     return peakList;
   }

   private boolean isEqualSpacing(int[] val) {
      int averageSpacing=0;
      for (int i=1; i<val.length; i++) {
         averageSpacing+=(val[i]-val[i-1]);
      }
      // Each gap may differ from the mean by at most a tenth of it, e.g. a mean of 40 allows gaps
      // 36 to 44.
      averageSpacing/=(val.length-1);
      for (int i=1; i<val.length; i++) {
         if (Math.abs(val[i]-val[i-1]-averageSpacing)>averageSpacing/10) return false;
      }
      return true;
   }

   private boolean isWidthValid(int[] peaksWidth, int prop) {
      for (int i=0; i<peaksWidth.length; i++) {
         if (peaksWidth[i]>prop) return false;
      }
      return true;
   }
   //====================

   // Try and find the best line depth within the given region of interest (roi).
   private int[][][] houghTransformEdge(BarReader parser, int bwBound, Rectangle rectRoi, Point midPoint) {
      int xRoi=rectRoi.x, yRoi=rectRoi.y, width=rectRoi.width, height=rectRoi.height;
      int xEnd=xRoi+rectRoi.width, yEnd=yRoi+rectRoi.height;
      int xMid=midPoint.x, yMid=midPoint.y;
      // maxR is half the region diagonal plus margins, the largest distance a pixel can have from
      // the midpoint.
      int maxR=(int)Math.sqrt(width*width+height*height)+1;
      maxR=(maxR/2)+1;
// Access houghSpace as houghSpace[QUADRANT][THETA][R].
      int[][][] houghSpace=new int[4][2*QUANTANGLE][maxR];

// We want to follow edges of the matrix symbol rather than consider the ROI as a black block.
// Quadrants are as follows.
// Edges to the right of the centre go in houghSpace[0].
// Edges below the centre go in houghSpace[1].
// Edges to the left of the centre go in houghSpace[2].
// Edges above the centre go in houghSpace[3].
      int dx=0, dy=0;
      // Rows further than yMalta from the centre only scan xMalta either side of the centre
      // column, e.g. a 400 pixel height gives 50+150/12=62.
      int yDir, yMalta=50+(height/2-50)/12, xMalta=50+(width/2-50)/12;
// If the area is too narrow, do not use yMalta or xMalta.
      boolean maltaFlag=(height>100 && width>100);

      dy=-1; yDir=NORTH;
      for (int y=yRoi; y<yEnd; y++) {
         // dx and dy point away from the centre, so only edge pixels with a light neighbour on the
         // outer side vote.
         if (y-yMid==0) {dy=1; yDir=SOUTH;}
         dx=-1; int xDir=WEST;
         int xBegin, xFinish;
// Miss out points in the outer rows away from the centre columns to save execution time.
         if (maltaFlag && (y<yMid-yMalta || y>yMid+yMalta)) {
            xBegin=xMid-xMalta; xFinish=xMid+xMalta;
         } else {
            xBegin=xRoi; xFinish=xEnd;
         }
         for (int x=xBegin; x<xFinish; x++) {
            if (x-xMid==0) {dx=1; xDir=EAST;}
            if (parser.getPixelIntensity(x, y) < bwBound) {
               boolean xFlag=parser.getPixelIntensity(x+dx, y) >= bwBound,
                       yFlag=parser.getPixelIntensity(x, y+dy) >= bwBound;
// If none are white it means we have a point internal to the matrix symbol.
// Don't process.
            if (xFlag || yFlag) {
                  for (int t=0; t<QUANTANGLE; t++) {
                     int x_xMid=x-xMid, y_yMid=y-yMid;
                     double r=x_xMid*cosine[t]+y_yMid*sine[t];
                     int t1=t;
                     // Negative distances are folded into the second half-turn, so each line has a
                     // single non-negative distance bin.
                     if (r<0) {r=-r; t1+=QUANTANGLE;}
                     int ir=(int)r;
                     if (ir < maxR) {
                        if (xFlag) houghSpace[xDir][t1][ir]++;
                        if (yFlag) houghSpace[yDir][t1][ir]++;
                     }
                  }
            } // xFlag
            } // dark pixel
         }
      }
      return houghSpace;
   } // houghTransformEdge

   // Find the best line depth only but based on the angle obtained earlier.
   private int[][] houghTransformDirected(BarReader parser, int bwBound, int angle, Shape shape, Point midPoint) {
      Rectangle rectRoi; boolean isPolygon=true;
      if (shape instanceof Polygon) {rectRoi=((Polygon)shape).getBounds(); isPolygon=true;}
      else {rectRoi=(Rectangle)shape; isPolygon=false;}
      int xRoi=rectRoi.x, yRoi=rectRoi.y, width=rectRoi.width, height=rectRoi.height;
      int xMid=midPoint.x, yMid=midPoint.y;
      int maxR=(int)Math.sqrt(width*width+height*height)+1;
      maxR=(maxR/2)+1;
// Access houghSpace as houghSpace[QUADRANT][R].
      int[][] houghSpace=new int[4][maxR];

      int xStart=xRoi, xEnd=xRoi+width;
      int yStart=yRoi, yEnd=yRoi+height;
      int t=angle;
// (x-xMid)cos+(y-yMid)sin for the angle and for the angle turned by 90 degrees.
      double cos1=cosine[t/QDELTA]*smallCosine[t%QDELTA]-sine[t/QDELTA]*smallSine[t%QDELTA];
      double sin1=sine[t/QDELTA]*smallCosine[t%QDELTA]+cosine[t/QDELTA]*smallSine[t%QDELTA];
      // Adding QUANTANGLE/2 turns the axis a quarter turn, giving the perpendicular edge
      // direction.
      t=angle+QUANTANGLE/2;
      double cos2=cosine[t/QDELTA]*smallCosine[t%QDELTA]-sine[t/QDELTA]*smallSine[t%QDELTA];
      double sin2=sine[t/QDELTA]*smallCosine[t%QDELTA]+cosine[t/QDELTA]*smallSine[t%QDELTA];
      for (int y=yStart; y<yEnd; y++) {
         int y_yMid=y-yMid;
         double y_yMid_s1=y_yMid*sin1;
         double y_yMid_s2=y_yMid*sin2;
         for (int x=xStart; x<xEnd; x++) {
            if (parser.getPixelIntensity(x, y) >= bwBound) continue;
            if (isPolygon && !((Polygon)shape).contains(x, y)) continue;
                  int j;

                  j=0;
                     double r=(x-xMid)*cos1+y_yMid_s1;
                     // Negative distance on the first axis goes to quadrant 2, the opposite edge;
                     // likewise quadrant 3 for the second axis.
                     if (r<0) {r=-r; j=2;}
                     int ir=(int)r;
                     if (Math.abs(ir) < maxR) {
                        houghSpace[j][ir]++;
                     }

// QUANTANGLE/2 is the 90 degree offset.
                  j=1;
                     r=(x-xMid)*cos2+y_yMid_s2;
                     if (r<0) {r=-r; j=3;}
                     int ir2=(int)r;
                     if (Math.abs(ir2) < maxR) {
                        houghSpace[j][ir2]++;
                     }
         }
      }

      return houghSpace;
   } // houghTransformDirected

} // CodeDataMatrix
