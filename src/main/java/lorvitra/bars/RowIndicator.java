package lorvitra.bars;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**********************************************************************
 *
 * Instances each identify one row indicator column which has been
 * recovered from the image.
 */
class RowIndicator
  {
  private static   final   boolean           DEBUG           = false;
  /**
   * debugger, edge, readDirection, numbRows, numbColsData, errorCorrectionLevel and parser stay
   * unset when the four-argument constructor is used.
   */
  private                  Debarrer          debugger;
  private                  Edge              edge;



  private                  int               readDirection;
  private                  int               numbRows;
  private                  int               numbColsData;
  private                  int               errorCorrectionLevel;
  /** Zn correlation. */
          double            znCorrelation;
  /** Gradient of the edge line. */
  private                  double            edgeGradient;
    private                 double            edgeIntercept;
    private                 int               inFromGuard;
    private                 double            rowGradient;
    private                 double            rowIntercept;
    private                 BarReader         parser;



/**
 * Constructor for class <code>RowIndicator</code>.
 */
RowIndicator(
         Debarrer       p_Debugger,
         Edge           p_Edge,
         int            p_NumbRows,
         int            p_NumbColsData,
         int            p_ErrorCorrectionLevel,
         double         p_EdgeGradient,
         double         p_EdgeIntercept,
         int            p_InFromGuard,
         double         p_RowGradient,
         double         p_RowIntercept,
         BarReader      p_Parser)
{
debugger                = p_Debugger;
edge                    = p_Edge;
// The read angle is captured once here; later changes to the edge do not affect the order checks
// in matches2.
readDirection           = p_Edge.getReadAngle();
numbRows                = p_NumbRows;
numbColsData            = p_NumbColsData;
errorCorrectionLevel    = p_ErrorCorrectionLevel;
edgeGradient            = p_EdgeGradient;
edgeIntercept           = p_EdgeIntercept;
inFromGuard             = p_InFromGuard;
rowGradient             = p_RowGradient;
rowIntercept            = p_RowIntercept;
parser                  = p_Parser;
}
    // End of RowIndicator.<constructor>()



/**
 * Constructor which sets only the edge and row line parameters.
 */
RowIndicator(
         double         p_EdgeGradient,
         double         p_EdgeIntercept,
         double         p_RowGradient,
         double         p_RowIntercept)
{
// This constructor leaves edge null, so getBwBound and matchesAtSameEnd fail on such an instance.
edgeGradient            = p_EdgeGradient;
edgeIntercept           = p_EdgeIntercept;
rowGradient             = p_RowGradient;
rowIntercept            = p_RowIntercept;
}



int getNumbRows()
{
return numbRows;
}



int getNumbColsData()
{
return numbColsData;
}



int getErrorCorrectionLevel()
{
return errorCorrectionLevel;
}



double getEdgeGradient()
{
return edgeGradient;
}



double getEdgeIntercept()
{
return edgeIntercept;
}



double getRowGradient()
{
return rowGradient;
}



double getRowIntercept()
{
return rowIntercept;
}



BarReader getParser()
{
return parser;
}



/**
 * This delegates to the edge, so the edge must be non-null.
 */
int getBwBound()
{
return edge.getBwBound();
}



/**
 * Check for whether or not the specified RowIndicator matches this Instance.
 */
boolean matches(RowIndicator p_Other)
{
// Read direction and row count must agree exactly before any column count is tried.
if ( ( readDirection != p_Other.readDirection ) ||
         ( numbRows      != p_Other.numbRows      ) )
    {
    return false;
    }
else if ( numbColsData      == p_Other.numbColsData )
    {
    return matches2(p_Other) == 0;
    }
else
    {
// See if match is possible if we change one or both of the numbColsData values-
    int startCols = numbColsData;
    int endCols = p_Other.numbColsData;
// Try this.numbColsData preserved-
    p_Other.numbColsData = numbColsData;
    if ( matches2(p_Other) == 0 )
        {
        return true;
        }
// Try p_Other.numbColsData preserved-
    numbColsData = endCols;
    p_Other.numbColsData = endCols;
    if ( matches2(p_Other) == 0 )
        {
        return true;
        }
// Try inferring both numbColsData values-
    numbColsData = -1;
    p_Other.numbColsData = -1;
    int cols = matches2(p_Other);
    if ( cols != -1 )
        {
        numbColsData = cols;
        p_Other.numbColsData = cols;
        return true;
        }

// Restore original numbColsData values-
    numbColsData = startCols;
    p_Other.numbColsData = endCols;
    return false;
    }
}
    // End of RowIndicator.matches()



/**
 * Check for whether or not the specified RowIndicator matches this Instance.
 * If numbColsData is -1, the number of data columns is inferred from the
 * separation of the two row indicators.
 * @return 0 for a match with known numbColsData, the inferred number of data
 * columns when numbColsData is -1, or -1 if there is no match.
 */
private int matches2(RowIndicator p_Other)
{
// numbRows/2 is integer division, so 7 rows give a middle row of 3.0.
double midRow = numbRows/2;
// Calculate X coord of boundary at 'midRow' along this row indicator-
double z1 = (midRow - rowIntercept) / rowGradient;
// The row lines are inverted to find z at the middle row, and then the edge line gives the
// boundary coordinate v there.
double v1 = edgeGradient       * z1 + edgeIntercept;
// Calculate X coord of boundary at 'midRow' along p_Other row indicator-
double z2 = (midRow - p_Other.rowIntercept) / p_Other.rowGradient;
double v2 = p_Other.edgeGradient      * z2 + p_Other.edgeIntercept;
// Distance between the two row indicators at 'midRow'-
Point2D.Double p1 = new Point2D.Double(z1, v1);
Point2D.Double p2 = new Point2D.Double(z2, v2);
double actualSeparation = p1.distance(p2);

// c equals 1/sqrt(g*g+1), the cosine of the edge slope, which projects inFromGuard onto a
// perpendicular distance.
double norm = java.lang.Math.sqrt(edgeGradient * edgeGradient + 1.0);
double c = 1.0 / norm;
int result = 0;
double deducedSeparation = java.lang.Math.abs(inFromGuard * c);
if ( numbColsData == -1 )
    {
// calc number of columns-
    result = (int)(actualSeparation / deducedSeparation - 0.5);
    // An inferred count outside 1 to 30 is reported as no match.
    if (result < 1 || result > 30)
        {
        result = -1;
        }
    }
else
    {
// calc predicted separation-
    deducedSeparation *= (numbColsData + 1);
    if (actualSeparation < (deducedSeparation * 3.0 / 4.0) ||
         actualSeparation > (deducedSeparation * 4.0 / 3.0))
        {
        return -1;
        }
    }
// Reject if the two RowIndicators are in the wrong order for the read
// direction-
if (readDirection == 90 && v2 < v1)
    {
    return -1;
    }
if (readDirection == 270 && v1 < v2)
    {
    return -1;
    }
if (readDirection == 180 && v2 < v1)
    {
    return -1;
    }
if (readDirection == 360 && v1 < v2)
    {
    return -1;
    }
// A zero result means a match with a known count, or, when inferring, the inferred count.
return result;
}
    // End of RowIndicator.matches2()



/**
 * Check for whether or not the specified RowIndicator matches this Instance for
 * cases where the two bar identifiers appear to be detected at the same end.
 */
boolean matchesAtSameEnd(RowIndicator p_Other)
{
// Two indicators at the same end must agree on every code parameter and on the black/white bound.
if ( ( readDirection        != p_Other.readDirection        ) ||
         ( numbRows             != p_Other.numbRows             ) ||
         ( numbColsData         != p_Other.numbColsData         ) ||
         ( errorCorrectionLevel != p_Other.errorCorrectionLevel ) ||
         ( getBwBound()             != p_Other.getBwBound()     )    )
    {
    return false;
    }
else if (java.lang.Math.abs(p_Other.inFromGuard) <
            java.lang.Math.abs(inFromGuard * 3 / 4) ||
         java.lang.Math.abs(p_Other.inFromGuard) >
            java.lang.Math.abs(inFromGuard * 4 / 3)       )
    {
    return false;
    }
else
    {
    double midRow = numbRows/2;
// Calculate X coord of boundary at 'midRow' along this row indicator-
    double z1 = (midRow - rowIntercept) / rowGradient;
    double v1 = edgeGradient      * z1 + edgeIntercept;
// Calculate X coord of boundary at 'midRow' along 'p_Other' row indicator-
    double z2 = (midRow - p_Other.rowIntercept) / p_Other.rowGradient;
    double v2 = p_Other.edgeGradient * z2 + p_Other.edgeIntercept;
// Check the bars match near their ends-
    if ( ( java.lang.Math.abs(z1 - z2) < java.lang.Math.abs(inFromGuard / 2) ) &&
        ( java.lang.Math.abs(v1 - v2) < java.lang.Math.abs(inFromGuard / 2)  )   )
        {
        return true;
        }
    else
        {
        return false;
        }
    }
}
    // End of RowIndicator.matchesAtSameEnd()



public String toString()
{
String s = "PDF417 row indicator info: rows = " + numbRows +
        "  data columns = " + numbColsData +
        "  error correction level = " + errorCorrectionLevel;
return s;
}



/**
 * Sets the line to the two ends of this row indicator, half a row beyond
 * the first and last rows, shifted by the given offsets.
 */
void expand(Line2D.Double p_Line, int p_X, int p_Y)
{
// Calculate X coord of two row indicator ends at this 'row'-
double row = 0.5;
double z1 = (row - rowIntercept) / rowGradient;
double t1 = edgeGradient       * z1 + edgeIntercept;
// Calculate X coord of two row indicator ends at this 'row'-
row = numbRows + row;
double z2 = (row - rowIntercept) / rowGradient;
double t2 = edgeGradient       * z2 + edgeIntercept;
// For 90 and 270 the edge coordinate is x, and for the other read directions the axes are swapped.
if ( (readDirection == 90) || (readDirection == 270) )
    {
// read top to bottom
    p_Line.y1               = z1;
    p_Line.x1               = t1;
    p_Line.y2               = z2;
    p_Line.x2               = t2;
    }
else
    {
    p_Line.y1               = t1;
    p_Line.x1               = z1;
    p_Line.y2               = t2;
    p_Line.x2               = z2;
    }
// Shift the line by the given offsets-
p_Line.y1               = p_Line.y1 + p_Y;
p_Line.x1               = p_Line.x1 + p_X;
p_Line.y2               = p_Line.y2 + p_Y;
p_Line.x2               = p_Line.x2 + p_X;
}
    // End of RowIndicator.expand()



}
// End of RowIndicator
