package lorvitra.bars;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * Class providing the parsing of supplemental data for UPC and EAN bar
 * codes.
 */
class CodeSupp extends CodeAbstract
{
  private static final boolean DEBUG = false;
  /**
   * Start guard of a supplemental as module widths 1,1,2 packed into one decimal number, the form
   * decode() returns for read position 0.
   */
  private static final int GUARD = 112;
  /**
   * Value decode() returns for a two-module light/dark separator between supplemental digits; it
   * is not a width pattern itself.
   */
  private static final int DELINEATOR = 1100;
  /**
   * Four-element width patterns of digits 0 to 9 in odd parity, packed one decimal digit per
   * element; each pattern sums to 7 modules.
   */
  private static final int[] symbolA = {3211,
                                        2221,
                                        2122,
                                        1411,
                                        1132,
                                        1231,
                                        1114,
                                        1312,
                                        1213,
                                        3112};

  /**
   * Even-parity patterns: each one is the matching symbolA entry read in reverse order, so digit i
   * maps to code i + 10.
   */
  private static final int[] symbolB = {1123,
                                        1222,
                                        2212,
                                        1141,
                                        2311,
                                        1321,
                                        4111,
                                        2131,
                                        3121,
                                        2113};

  /**
   * Odd/even parity sequence of the five supplemental digits, indexed by the weighted checksum
   * digit computed in scan().
   */
  private static final String[] parityTable = {"EEOOO",
                                               "EOEOO",
                                               "EOOEO",
                                               "EOOOE",
                                               "OEEOO",
                                               "OOEEO",
                                               "OOOEE",
                                               "OEOEO",
                                               "OEOOE",
                                               "OOEOE"};

  private static HashMap barData = null;

  /**
   * Lookup from packed pattern to code: 0-9 for odd parity and 10-19 for even parity; callers
   * subtract 10 to get the digit.
   */
  static
  {
    barData = new HashMap();
    for(int i = 0; i < 10; i++)
      barData.put(new Integer(symbolA[i]), new Integer(i));
    for(int i = 0; i < 10; i++)
      barData.put(new Integer(symbolB[i]), new Integer(i + 10));
  }

  private int supplemental;

  /**
   * supplemental is the digit count, expected to be 2 or 5; the symbology, the bar count and the
   * parity check all branch on it.
   */
  CodeSupp(int supplemental, Debarrer debugger)
  {
    super(debugger);

    this.supplemental = supplemental;
  }

  int parseScanLine(int pos, int row, int barsTotal, int[] barWidth,
                    int readDirection, int bwBound)
  {
    // We scan for supplemental data independently from the main bar code.
    return Integer.MAX_VALUE;
  }

  boolean parseScanLine(int barsTotal, int[] barWidth, Edge startEdge,
                        Edge endEdge)
  {
    // we need to do all the scanning here as we have a pixel lookup array too!
    return false;
  }

  double getStartWidthRatio()
  {
    return 0.00;
  }

  double getEndWidthRatio()
  {
    return 0.00;
  }

  int getSymbology()
  {
    // Any value other than 2 reports the five-digit symbology.
    return supplemental == 2 ? 11 : 12;
  }

  int isValidNumberOfBars(int barsTotal)
  {
    // 13 bars is guard (3) + 2 digits (4 each) + one separator (2); 31 bars is 3 + 5*4 + 4*2.
    if(supplemental == 2 && barsTotal == 13) return 2;
    if(supplemental == 5 && barsTotal == 31) return 5;
    return -1;
  }

  boolean isChecksumEnforced()
  {
    return false;
  }

  /**
   * Scans the area just past the end edge of parentBar for a 2 or 5 digit supplemental and
   * attaches the best scan to parentBar. barWidth is reused for the widths of each scan
   * line.
   */
  void scan(BarCode parentBar, BarReader parser, int[] barWidth, Debarrer debugger)
  {
    char[] parities = new char[supplemental];

    // get the start and direction of read
    Point2D p1 = parentBar.getEndEdge().getFirstPoint();
    Point2D p2 = parentBar.getEndEdge().getLastPoint();
    double gradient = parentBar.getEndEdge().getGradient();
    double intercept = parentBar.getEndEdge().getIntercept();
    int symbWidth = parentBar.getEndEdge().getAverageSymbolWidth();

    // work out the angle of scan direction so we an calculate the direction
    // delta values of x and y and the normalised bar widths 
    Rectangle rect = parentBar.getBoundingRect();
    int distance = Math.max(rect.width, rect.height);
    // Turns the edge gradient into a unit direction: for gradient 0, sine = 0 and cosine = 1, so
    // the scan runs the full distance along x.
    double norm = Math.sqrt(gradient * gradient + 1.0);
    double sine = gradient / norm;
    double cosine = 1.00 / norm;
    // Both deltas are scaled by cosine as well, so the scan vector is (distance * cos^2, distance
    // * cos * sin).
    int deltaX = (int)(distance * cosine * cosine);
    int deltaY = (int)(distance * cosine * sine);

    // convert temp barcode height to bar minimum width
    symbWidth = (int)(symbWidth * cosine);

    int bwBound = parentBar.getEndEdge().getBwBound();
    boolean horizontal = true;
    // Read direction decides the sign of the scan vector; at 180 and 360 it is rotated a quarter
    // turn and z walks along x instead of y. Other values leave the vector unchanged.
    switch(parentBar.getReadDirection())
    {
      case 90:
        deltaY = -deltaY;
        break;
      case 180:
        {
        horizontal = false;
        int temp = deltaX;
        deltaX = -deltaY;
        deltaY = temp;
        }
        break;
      case 270:
        deltaX = -deltaX;
        break;
      case 360:
        {
        horizontal = false;
        int temp = deltaX;
        deltaX = deltaY;
        deltaY = -temp;
        }
        break;
    }
    
    int zTop;
    int zBot;
    
    // z runs over the end edge's extent on the axis across the scan, from the first point to the
    // last.
    if(horizontal)
    {
      zTop = (int)p1.getY();
      zBot = (int)p2.getY();
    }
    else
    {
      zTop = (int)p1.getX();
      zBot = (int)p2.getX();
    }
    
    int bars;
    int barsShouldBe = ((supplemental == 2) ? 13 : 31);

    // start the scan just from the edge of the main bar
    for(int z = zTop; z <= zBot; z++)
    {
      int x;
      int y;
      
      if(horizontal)
      {
        y = z;
        x = (int)(gradient * y + intercept);
      }
      else
      {
        x = z;
        y = (int)(x * gradient + intercept);
      }

      // get the bar widths for the scan line to look for supplemental
      bars = parser.getBarWidths(x, y, x + deltaX, y + deltaY,
                                 barWidth, bwBound, bwBound);
      // Needs at least the expected bar count plus one leading light margin bar.
      if(bars >= (barsShouldBe + 1))
      {
        // find the leading light margin
        int sum = 0;
        int i;
        // Walks the widths until half a symbol width is passed; the bar reached is taken as the
        // light margin before the supplemental.
        for(i = 0; i < bars; i++)
        {
          sum += barWidth[i];
          if(sum >= symbWidth / 2)
          {
            break;
          }
        }
        // Light bars fall on odd indices, so an even index or running off the end rejects this
        // scan line.
        if(i == bars || i % 2 == 0)
        {
          continue;
        }
        if(barWidth[i] < symbWidth / 3)
        {
          continue;
        }
        // Guards the reads of barWidth[i + barsShouldBe + 1] below against going past the bars read.
        if(i + barsShouldBe + 2 > bars)
        {
          continue;
        }
        // A trailing light margin of at least a quarter symbol width is required after the last
        // supplemental bar.
        if(barWidth[i + barsShouldBe + 1] < symbWidth / 4)
        {
          continue;
        }
        // the rest should all be no wider than the minimum width
        int numb;
        // Every bar inside the supplemental must be no wider than the symbol width; one wider bar
        // rejects the line.
        for(numb = 1; numb < barsShouldBe + 1; numb++)
        {
          if(barWidth[i + numb] > symbWidth)
          {
            break;
          }
        }
        if(numb < barsShouldBe + 1)
        {
          continue;
        }

        // first decode
        int code;
        // Offsets step by 3 for the guard, 4 per digit and 2 per separator: 1, 4, 8, 10, 14, 16,
        // ... The margin width caps each group's total width.
        if(decode(0, barWidth[i], barWidth, i + 1) != GUARD)
        {
          continue;
        }
        
        // number 1
        if((code = decode(1, barWidth[i], barWidth, i + 4)) < 0)
        {
          continue;
        }
        // Codes 10-19 are even parity; the digit is the code less 10.
        int sequence = (code < 10) ? code : code - 10;
        parities[0] = (code < 10) ? 'O' : 'E';
        
        // delineator
        if(decode(2, barWidth[i], barWidth, i + 8) != DELINEATOR)
        {
          continue;
        }

        // number 2
        if((code = decode(3, barWidth[i], barWidth, i + 10)) < 0)
        {
          continue;
        }
        sequence = sequence * 10 + ((code < 10) ? code : code - 10);
        parities[1] = (code < 10) ? 'O' : 'E';
        
        if(supplemental == 5)
        {
          // delineator
          if(decode(4, barWidth[i], barWidth, i + 14) != DELINEATOR)
          {
            continue;
          }

          // number 3
          if((code = decode(5, barWidth[i], barWidth, i + 16)) < 0)
          {
            continue;
          }
          sequence = sequence * 10 + ((code < 10) ? code : code - 10);
          parities[2] = (code < 10) ? 'O' : 'E';
        
          // delineator
          if(decode(6, barWidth[i], barWidth, i + 20) != DELINEATOR)
          {
            continue;
          }

          // number 4
          if((code = decode(7, barWidth[i], barWidth, i + 22)) < 0)
          {
            continue;
          }
          sequence = sequence * 10 + ((code < 10) ? code : code - 10);
          parities[3] = (code < 10) ? 'O' : 'E';
        
          // delineator
          if(decode(8, barWidth[i], barWidth, i + 26) != DELINEATOR)
          {
            continue;
          }

          // number 5
          if((code = decode(9, barWidth[i], barWidth, i + 28)) < 0)
          {
            continue;
          }
          sequence = sequence * 10 + ((code < 10) ? code : code - 10);
          parities[4] = (code < 10) ? 'O' : 'E';
        }

        // check the parity
        boolean check = false;
        if(supplemental == 2)
        {
          // Two-digit rule: the value mod 4 picks the parity pair; e.g. 34 % 4 = 2 needs E then O.
          int j = sequence % 4;
          if((j == 0 && parities[0] == 'O' && parities[1] == 'O') ||
             (j == 1 && parities[0] == 'O' && parities[1] == 'E') ||
             (j == 2 && parities[0] == 'E' && parities[1] == 'O') ||
             (j == 3 && parities[0] == 'E' && parities[1] == 'E'))
            check = true;
        }
        else
        {
          // Five-digit rule: digits 1, 3 and 5 are weighted 3 and digits 2 and 4 weighted 9; e.g.
          // 12345 gives odd 1+3+5 = 9, even 2+4 = 6, (27 + 54) % 10 = 1, so the parity must be
          // "EOEOO".
          int remain = sequence;
          int odd = remain % 10;
          remain /= 10;
          int even = remain % 10;
          remain /= 10;
          odd += remain % 10;
          remain /= 10;
          even += remain % 10;
          remain /= 10;
          odd += remain % 10;
          remain /= 10;
          int j = (odd * 3 + even * 9) % 10;
          if(parityTable[j].equals(new String(parities)))
            check = true;
        }
        if(check)
        {
          // caluclate the start pixel in real coordinates
          // by working out the vector from the bar start
          // and getting the horizontal and vertical components
          int xDash = 0;
          int yDash = 0;
          if(horizontal)
          {
            // Splits the margin length into x and y parts in proportion to 1 : |gradient|, an
            // approximation and not the exact projection.
            xDash = (int)((double)sum / (1.0 + Math.abs(gradient)));
            yDash = sum - xDash;
          }
          else
          {
            yDash = (int)((double)sum / (1.0 + Math.abs(gradient)));
            xDash = sum - yDash;
          }
          if(deltaX < 0) xDash = -xDash;
          if(deltaY < 0) yDash = -yDash;

          // add the edge scan
          addEdgeScan(x + xDash, y + yDash, 
                      barWidth, i + 1,    // skip guard
                      7,
                      parentBar.getReadDirection(),
                      sequence,
                      true,            // is the start certain!
                      bwBound);
        }
      }
    }

    // Fits line parameters to the collected edges before the best edge is chosen.
    calcEdgeLineParams(-1);

    // find the best edge to use for supplemental
    if(getStartEdges().size() == 0)
    {
      return;
    }

    int maxScansIndex = 0;
    int maxScans = 0;
    // Keeps the edge with the most scans; a tie keeps the earlier one, and when no edge has scans,
    // index 0 is kept.
    for(int i = 0; i < getStartEdges().size(); i++)
    {
      int scans = ((Edge)getStartEdges().get(i)).getScanList().size();
      if(scans > maxScans)
      {
        maxScans = scans;
        maxScansIndex = i;
      }
    }
    Edge edge = (Edge)getStartEdges().get(maxScansIndex);
    getStartEdges().clear();
    getStartEdges().add(edge);
    edge.flush();

    // now that we have edges get them average scanned
    edge.expand(parser, barWidth, debugger);
    // create a end Edge
    Edge endEdge = new Edge(supplemental, edge);

    // add the best to the parent bar code
    String encodation = makeString("" + edge.getCode());
    BarCode suppBar = new BarCode(encodation,
                                  -1,               // no check digit
                                  edge,
                                  endEdge,
                                  getSymbology(),
                                  debugger);
    suppBar.setString(encodation);
    suppBar.setScanCount(maxScans);
    suppBar.setBoundingRect();

    // link suppBar to parrent
    if(parentBar.getSupplemental() != null &&
       parentBar.getSupplemental().getScanCount() > suppBar.getScanCount())
      return;
    parentBar.setSupplemental(suppBar);
  }

  /**
   * Rounds the widths at from into whole modules and returns GUARD, DELINEATOR, a digit code
   * (0-19) or -1. When a digit's first rounding misses the table, three more roundings are tried,
   * each changing how rounding error is carried between bars.
   */
  private final int decode(int readPos, int quietStart,
                           int[] barWidth, int from)
  {
    // to decode the two and five digit supplementals
    // it is possible no decoding (normalising) meets the checksum,
    // we will sove this by choosing the best from the choices we 
    // we have which normalisation makes the most sense

    // used variabled;
    //   readPos - used to define where int he read we are
    //   from - position in bar array to start reading from
    //   quiteStart - the size of the ligt ban on the left
    //   barsToRead - number of bars for each part
    //   barsToReadWidth - minimum width for non guard
    //   barWidth - int array of bar widths
    int barsToRead;
    int barsToReadWidth;

    // Read 0 is the guard (3 bars, 4 modules); other even reads are separators (2 bars, 2
    // modules); odd reads are digits (4 bars, 7 modules).
    if(readPos == 0)
    {
      barsToRead = 3;
      barsToReadWidth = 4;
    }
    else if(readPos % 2 == 0)
    {
      barsToRead = 2;
      barsToReadWidth = 2;
    }
    else
    {
      barsToRead = 4;
      barsToReadWidth = 7;
    }
    int width = 0;
    
    int[] scaled = new int[barsToRead];
    
    for(int i = 0; i < barsToRead; i++)
    {
      // Each width is scaled by the module count, so dividing by the group's total width gives
      // modules; e.g. widths 6,4,2,2 with total 14 give 42/14 = 3 modules for the first bar.
      scaled[i] = barWidth[from + i] * barsToReadWidth;
      // keep the running total of the widths
      // this wil form our normalised single bar width
      width += barWidth[from + i];
      // A group wider than the leading light margin is rejected, which also keeps the later
      // divisions by width nonzero.
      if(width > quietStart)
      {
        return INVALID_CODE;
      }
    }

    int[] adjusted = new int[barsToRead];
    int[] rems = new int[barsToRead];

    for(int i = 0; i < barsToRead; i++)
      adjusted[i] = scaled[i];
    
    // work out the widths of the components from the average
    for(int i = 0; i < barsToRead; i++)
    {
      int div = adjusted[i] / width;
      int rem = adjusted[i] % width;
      // last part of rounding 6 x 2.5 = 15
      if(div == 0 || rem > width / 2)
      {
        div++;
        rem -= width;
      }
      rems[i] = rem;
      if(i < barsToRead - 1) adjusted[i + 1] += rem;
      adjusted[i] = div;
    }

    // do the look ups on the charcters
    if(readPos == 0)
    {
      int j = adjusted[0] * 100 + adjusted[1] * 10 + adjusted[2];
      return (j == GUARD) ? GUARD : INVALID_CODE;
    }
    else if(readPos % 2 == 0)
    {
      int j = adjusted[0] * 10 + adjusted[1];
      return (j == 11) ? DELINEATOR : INVALID_CODE;
    }
    // number
    Object iObj = barData.get(
           new Integer(adjusted[0] * 1000 + adjusted[1] * 100 + adjusted[2] * 10 + adjusted[3]));
    if(iObj != null) return (Integer)iObj;

    // find the remainder bar most effected by error
    int maxPos = 0;
    int maxRem = Math.abs(rems[0]);
    // The last bar is not considered, because it has no next bar to carry its remainder into.
    for(int i = 1; i < barsToRead - 1; i++)
    {
      if(Math.abs(rems[i]) > maxRem)
      {
        maxRem = Math.abs(rems[i]);
        maxPos = i;
      }
    }

    // retry, rounding the bar most effected by error the other way

    for(int i = 0; i < barsToRead; i++)
      adjusted[i] = scaled[i];
    
    // work out the widths of the components from the average
    for(int i = 0; i < barsToRead; i++)
    {
      int div = adjusted[i] / width;
      int rem = adjusted[i] % width;

      // force to troublesome
      if(div == 0)
      {
        div++;
        rem -= width;
      }
      else if(i == maxPos)
      {
        // The bar with the largest error is rounded the opposite way from usual: up when its
        // remainder is at most half.
        if(rem <= width / 2)
        {
          div++;
          rem -= width;
        }
      }
      else if(rem > width / 2)
      {
        // last part of rounding 6 x 2.5 = 15
        div++;
        rem -= width;
      }

      if(i < barsToRead - 1) adjusted[i + 1] += rem;
      adjusted[i] = div;
    }

    iObj = barData.get(
           new Integer(adjusted[0] * 1000 + adjusted[1] * 100 + adjusted[2] * 10 + adjusted[3]));
    if(iObj != null) return (Integer)iObj;

    // try at the other end
    for(int i = 0; i < barsToRead; i++)
      adjusted[i] = scaled[i];

    // Same rounding run from the last bar backwards, carrying the error toward the first bar.
    for(int i = barsToRead - 1; i >= 0; i--)
    {
      int div = adjusted[i] / width;
      int rem = adjusted[i] % width;
      // last part of rounding 6 x 2.5 = 15
      if(div == 0 || rem > width / 2)
      {
        div++;
        rem -= width;
      }
      rems[i] = rem;
      if(i > 0) adjusted[i - 1] += rem;
      adjusted[i] = div;
    }

    iObj = barData.get(
           new Integer(adjusted[0] * 1000 + adjusted[1] * 100 + adjusted[2] * 10 + adjusted[3]));
    if(iObj != null) return (Integer)iObj;

    // find the end remainder bar most effected by error
    maxPos = barsToRead - 1;
    maxRem = Math.abs(rems[barsToRead - 1]);
    // Index 0 is not considered, for the same reason as the forward search leaves out the last
    // bar.
    for(int i = barsToRead - 1; i > 0; i--)
    {
      if(Math.abs(rems[i]) > maxRem)
      {
        maxRem = Math.abs(rems[i]);
        maxPos = i;
      }
    }

    for(int i = 0; i < barsToRead; i++)
      adjusted[i] = scaled[i];
    
    // work out the widths of the components from the average
    for(int i = barsToRead - 1; i >= 0; i--)
    {
      int div = adjusted[i] / width;
      int rem = adjusted[i] % width;

      // force to troublesome
      if(div == 0)
      {
        div++;
        rem -= width;
      }
      else if(i == maxPos)
      {
        if(rem <= width / 2)
        {
          div++;
          rem -= width;
        }
      }
      else if(rem > width / 2)
      {
        // last part of rounding 6 x 2.5 = 15
        div++;
        rem -= width;
      }

      if(i > 0) adjusted[i - 1] += rem;
      adjusted[i] = div;
    }

    iObj = barData.get(
           new Integer(adjusted[0] * 1000 + adjusted[1] * 100 + adjusted[2] * 10 + adjusted[3]));
    if(iObj != null) return (Integer)iObj;

    return INVALID_CODE;
  }

  String makeString(String text)
  {
    // Left-pads with zeros to the digit count, e.g. code 7 in a five-digit supplemental becomes
    // "00007".
    while(text.length() < supplemental)
      text = "0" + text;
    return text;
  }
}
