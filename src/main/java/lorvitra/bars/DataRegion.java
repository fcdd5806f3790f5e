/*
 * Samples the modules of one Data Matrix data region from a black-and-white pixel grid, positioned
 * by the corner rectangles in blob. For the region's layout, voteForRegionSize scores each allowed
 * module size by how well the alternating border fits, and winnerRegionSize maps a score index
 * back to a size. getDashedScore and getModule both sample through adjustedBlob, which
 * setAdjustedBlobs derives from blob for one size. That size must therefore be set to the chosen
 * one before modules are read.
 */
package lorvitra.bars;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * One data region of a Data Matrix symbol. Samples modules inside the region
 * and scores the allowed region sizes against the dashed (timing) borders.
 */

class DataRegion {
    private final static boolean DEBUG = false;
    
    // Allowed square data region sizes, indexed by regions per side - 1
    private final static int[][] square = {
        {8, 10, 12, 14, 16, 18, 20, 22, 24},                            // 1
        {14, 16, 18, 20, 22, 24},                                       // 2
        null,                                                           // 3
        {14, 16, 18, 20, 22, 24},                                       // 4
        null,                                                           // 5
        {18, 20, 22}                                                    // 6 
    };

    /**
     * Rectangular sizes for a single region, each entry {height, width} in modules: index 1 is
     * used as the width and index 0 as the height.
     */
    private final static int[][] rect1x1 = {
        {6, 16},
        {10, 24}
    };

    /**
     * Rectangular sizes for two regions side by side, in the same {height, width} order.
     */
    private final static int[][] rect2x1 = {
        {6, 14},
        {10, 16},
        {14, 16},
        {14, 22}
    };
    
    /**
     * Image position of polyPixels; sample points are shifted by its x and y before indexing.
     */
    private Rectangle symbolBoundingRect;
    /**
     * Pixel grid indexed [x][y], where 0 marks a black pixel.
     */
    private byte[][] polyPixels;
    /**
     * Corner rectangles of the region; only x and y of entries 0 to 3 are used. Columns advance
     * from corner 0 toward corner 3 and rows from corner 0 toward corner 1, with corner 2 opposite
     * corner 0.
     */
    Rectangle2D.Double[] blob;
    /**
     * Corner positions after the half-module shift; allocated once in the constructor and
     * overwritten for each size tried.
     */
    Rectangle2D.Double[] adjustedBlob;
    /**
     * Regions across (width) and down (height) the symbol; wInRegionsMatrix and hInRegionsMatrix
     * give this region's column and row in it.
     */
    private Dimension regionsMatrix;
    private int wInRegionsMatrix;
    private int hInRegionsMatrix;
    private boolean isRectangularSymbol;

    private Debarrer debugger;
    
    DataRegion(Symbol symbol, Rectangle2D.Double[] blob, Dimension regionsMatrix, int wInRegionsMatrix, int hInRegionsMatrix) {
        this.symbolBoundingRect = symbol.boundingRect;
        this.polyPixels = symbol.polyPixels;
        this.blob = blob;
        this.adjustedBlob = new Rectangle2D.Double[blob.length];
        for (int i = 0; i < blob.length; i++) {
            this.adjustedBlob[i] = new Rectangle2D.Double();
        }
        this.regionsMatrix = regionsMatrix;
        this.wInRegionsMatrix = wInRegionsMatrix;
        this.hInRegionsMatrix = hInRegionsMatrix;
        this.isRectangularSymbol = symbol.isRectangularSymbol;
        this.debugger = symbol.debugger;
    }

    // Unreference the large structures (bounding rect, pixels, blobs)
    void flush() {
        // getModule, getDashedScore, setAdjustedBlobs and toString read these fields, so this
        // belongs after sampling is done; adjustedBlob is kept.
        this.symbolBoundingRect = null;
        this.polyPixels = null;
        blob = null;
    }
    
    /**
     * Returns 1 if the pixel nearest module (row, col) is black, and 0 if it is white or off the
     * grid. The region is treated as wSize + 2 by hSize + 2 modules including its borders, so
     * module (0,0) lies one step in from corner 0 each way. adjustedBlob must already hold the
     * shift for this size so the point falls mid-module.
     */
    int getModule(int row, int col, Dimension dataRegionSize) {
        int wSize =  dataRegionSize.width;
        int hSize =  dataRegionSize.height;
        double x0 = adjustedBlob[0].x;
        double y0 = adjustedBlob[0].y;
        double x1 = adjustedBlob[1].x;
        double y1 = adjustedBlob[1].y;
        double x3 = adjustedBlob[3].x;
        double y3 = adjustedBlob[3].y;
        
        double xd = x0 + ((x3 - x0) * (col + 1) /  (wSize + 2)) + ((x1 - x0) * (row + 1) / (hSize + 2));
        double yd = y0 - ((y0 - y1) * (row + 1) /  (hSize + 2)) + ((y3 - y0) * (col + 1) / (wSize + 2));
        // Rounds to the nearest pixel, then moves into polyPixels coordinates.
        int x = (int)(xd +.5) - symbolBoundingRect.x;
        int y = (int)(yd  +.5) - symbolBoundingRect.y;
        if ((x >= 0) && (x < polyPixels.length) && (y >= 0) && (y < polyPixels[0].length)) {
            return (polyPixels[x][y] == 0) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Copies the corners and shifts them so grid points land on module centres. With one row of
     * regions, all four corners move half a module step along both directions. With several rows,
     * only corners on the last row or last column of regions move, along the matching direction.
     */
    void setAdjustedBlobs(int wSize, int hSize) {
        for (int i = 0; i  < 4; i++) {
            adjustedBlob[i].x = blob[i].x;
            adjustedBlob[i].y = blob[i].y;
        }
        if (regionsMatrix.height == 1) {
            double xAdjust = ((blob[3].x - blob[0].x) / (wSize + 2) + (blob[1].x - blob[0].x) / (hSize + 2)) / 2.0;
            double yAdjust = ((blob[3].y - blob[0].y) / (wSize + 2) + (blob[1].y - blob[0].y) / (hSize + 2)) / 2.0;
            for (int i = 0; i  < 4; i++) {
                adjustedBlob[i].x += xAdjust;
                adjustedBlob[i].y += yAdjust;
            }
        } else {
            if (hInRegionsMatrix == (regionsMatrix.height - 1)) {
                double xAdjust = (blob[1].x - blob[0].x) / (2.0  * (wSize + 2));
                double yAdjust = (blob[1].y - blob[0].y) / (2.0  * (hSize + 2));
                adjustedBlob[1].x += xAdjust;
                adjustedBlob[1].y += yAdjust;                                        
                adjustedBlob[2].x += xAdjust;
                adjustedBlob[2].y += yAdjust;
            }
            if (wInRegionsMatrix == (regionsMatrix.width - 1)) {
                double xAdjust = (blob[3].x - blob[0].x) / (2.0  * (wSize + 2));
                double yAdjust = (blob[3].y - blob[0].y) / (2.0  * (hSize + 2));
                adjustedBlob[2].x += xAdjust;
                adjustedBlob[2].y += yAdjust;                                        
                adjustedBlob[3].x += xAdjust;
                adjustedBlob[3].y += yAdjust;
            }
        }
    }
    
    // Returns a score for each allowed data region size of this region
    // layout, or null if the layout is not supported. The index of the
    // best score can be passed to winnerRegionSize().
    int[] voteForRegionSize() {
        int[] score = null;
        // These branches must match winnerRegionSize's so that a score index names the same size
        // there. Each getDashedScore call rewrites adjustedBlob, so afterwards it holds the shift
        // for the last size scored.
        if ((regionsMatrix.height == 1) && (regionsMatrix.width == 1) && isRectangularSymbol) {
            score = new int[rect1x1.length];
            for (int i = 0; i < rect1x1.length; i++) {
                score[i] = getDashedScore(rect1x1[i][1], rect1x1[i][0]);
            }
        } else if ((regionsMatrix.height == 1) && (regionsMatrix.width == 2) && isRectangularSymbol) {
            score = new int[rect2x1.length];
            for (int i = 0; i < rect2x1.length; i++) {
                score[i] = getDashedScore(rect2x1[i][1], rect2x1[i][0]);
            }
        } else if ((regionsMatrix.height == regionsMatrix.width) && !isRectangularSymbol) {
            // The number of regions per side picks the size list, e.g. one region per side allows
            // 8 to 24 modules.
            int sizes[] = square[regionsMatrix.height - 1];
            score = new int[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                score[i] = getDashedScore(sizes[i], sizes[i]);
            }
        }
        return score;
    }
    
    /**
     * Converts a score index from voteForRegionSize into a size in modules, width then height.
     * Returns null for the layouts voteForRegionSize also rejects.
     */
    Dimension winnerRegionSize(int index) {
        Dimension regionSize = null;
        if ((regionsMatrix.height == 1) && (regionsMatrix.width == 1) && isRectangularSymbol) {
            regionSize = new Dimension(rect1x1[index][1], rect1x1[index][0]);
        } else if ((regionsMatrix.height == 1) && (regionsMatrix.width == 2) && isRectangularSymbol) {
            regionSize = new Dimension(rect2x1[index][1], rect2x1[index][0]);
        } else if ((regionsMatrix.height == regionsMatrix.width) && !isRectangularSymbol) {
            int sizes[] = square[regionsMatrix.height - 1];
            regionSize = new Dimension(sizes[index], sizes[index]);
        }
        return regionSize;
    }
    
    /**
     * Fits the grid for a wSize by hSize region and checks two far borders for alternating white
     * and black: the row along corners 1-2 and the column along corners 2-3. Each matching sample
     * scores a point; samples off the grid never do.
     */
    int getDashedScore(int wSize, int hSize) {
        setAdjustedBlobs(wSize, hSize);
        double x0 = adjustedBlob[0].x;
        double y0 = adjustedBlob[0].y;
        double x1 = adjustedBlob[1].x;
        double y1 = adjustedBlob[1].y;
        double x2 = adjustedBlob[2].x;
        double y2 = adjustedBlob[2].y;
        double x3 = adjustedBlob[3].x;
        double y3 = adjustedBlob[3].y;
        // one module along a row (corner 0 to 3) and along a column (corner 0 to 1)
        double cx=(x3-x0)/(wSize+2), cy=(y3-y0)/(wSize+2);
        double rx=(x1-x0)/(hSize+2), ry=(y1-y0)/(hSize+2);
        // The first border starts one module inward from corner 1 and ends one module inward from
        // corner 2, giving wSize + 1 samples.
        double xp=x1+cx-rx;
        double yp=y1+cy-ry;
        double xq=x2-cx-rx;
        double yq=y2-cy-ry;
        int score = 0;
        for (int i = 0; i <= wSize; i++) {
            double xd = xp + (((xq - xp) * i) /  wSize);
            double yd = yp + (((yq - yp) * i) / wSize);
            int x = (int)(xd + .5) - symbolBoundingRect.x;
            int y = (int)(yd + .5) - symbolBoundingRect.y;
            if ((x >= 0) && (x < polyPixels.length) && (y >= 0) && (y < polyPixels[0].length)) {
                boolean isBlack = (polyPixels[x][y] == 0);
                if ((i % 2) == 0) {
                    // even index -- expect white
                    if (!isBlack) {
                        score++;
                    }
                } else {
                    // odd index -- expect black
                    if (isBlack) {
                        score++;
                    }
                }
            }
        }
        // The second border runs from the same inner point near corner 2 to one module inward from
        // corner 3, giving hSize + 1 samples.
        xp=x2-cx-rx;
        yp=y2-cy-ry;
        xq=x3-cx+rx;
        yq=y3-cy+ry;
        for (int i = 0; i <= hSize; i++) {
            double xd = xp + (((xq - xp) * i) / hSize);
            double yd = yp + (((yq - yp) * i) / hSize);
            int x = (int)(xd + .5) - symbolBoundingRect.x;
            int y = (int)(yd + .5) - symbolBoundingRect.y;
            if ((x >= 0) && (x < polyPixels.length) && (y >= 0) && (y < polyPixels[0].length)) {
                boolean isBlack = (polyPixels[x][y] == 0);
                if ((i % 2) == 0) {
                    // even index -- expect white
                    if (!isBlack) {
                        score++;
                    }
                } else {
                    // odd index -- expect black
                    if (isBlack) {
                        score++;
                    }
                }
            }
        }

        // Normalize to a percentage of the sampled border modules
        score *= 100;
        // wSize + 1 + hSize + 1 samples at most, so a fully matching border scores 100
        score /= (wSize + hSize + 2);
        // For a 10 by 10 region, 20 matches out of 22 samples give 2000 / 22 = 90, truncated by
        // integer division.
        return score;
    }
    
    public String toString() {
        // Lists each blob rectangle's index, position and size with no separator between entries;
        // blob must not have been flushed.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < blob.length; i++) {
            sb.append("[" + i + "] x=" + blob[i].x + " y=" + blob[i].y + " w=" + blob[i].width+ " h=" + blob[i].height);
        }
        return new String(sb);
    }
}
