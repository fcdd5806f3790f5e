package lorvitra.bars;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class providing the parsing methods for the UPC-A bar code.
 */
class CodeUPCA extends CodeEANabstract
{
  private static final boolean DEBUG = false;

  /**
   * Centre pattern of five single-module bars, mapped to code 30.
   */
  private static final int CENTER = 11111;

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
   * Start guard 1,1,1 joined to a left digit pattern, so one 7-bar read finds the start and the
   * first digit (codes 10-19).
   */
  private static final int[] symbolAstart =
                                       {1113211,
                                        1112221,
                                        1112122,
                                        1111411,
                                        1111132,
                                        1111231,
                                        1111114,
                                        1111312,
                                        1111213,
                                        1113112};

  /**
   * A right digit pattern joined to the end guard 1,1,1 (codes 20-29).
   */
  private static final int[] symbolAend = {3211111,
                                           2221111,
                                           2122111,
                                           1411111,
                                           1132111,
                                           1231111,
                                           1114111,
                                           1312111,
                                           1213111,
                                           3112111};

  private static HashMap barData = null;

  static
  {
    barData = new HashMap();
    for(int i = 0; i < 10; i++)
      barData.put(new Integer(symbolA[i]), new Integer(i));
    for(int i = 0; i < 10; i++)
      barData.put(new Integer(symbolAstart[i]), new Integer(i + 10));
    for(int i = 0; i < 10; i++)
      barData.put(new Integer(symbolAend[i]), new Integer(i + 20));
    barData.put(new Integer(CENTER), new Integer(30));
  }

  private ArrayList codes = new ArrayList();
  private int quietZoneReducer;
  
  /**
   * Construct the object
   *
   *@param  debugger  the calling class
   *@param  quietZoneReducer   divisor of the symbol width giving the
   *                           minimum quiet zone
   */
  CodeUPCA(Debarrer debugger, int quietZoneReducer)
  {
    super(barData, debugger);

    this.quietZoneReducer = quietZoneReducer;
  }

  /**
   * Get the Symbology code for the object.
   *
   *@return  symbology few values
   */
  int getSymbology()
  {
    return 14;
  }

  /**
   * Is the number of bars a valid length (not including light margin bars).
   *
   *@param  barsTotal  number of bars
   *@return  the number of bars if valid, else -1
   */
  int isValidNumberOfBars(int barsTotal)
  {
    if(barsTotal == 59) return barsTotal;
    return -1;
  }

  /**
   * Is a checksum enforced for this bar code? Some bar codes support a
   * checksum. If this method returns true then the parser will check
   * the checksum of the code bars.
   *
   *@return  true if checksum enforced, else return false
   */
  boolean isChecksumEnforced()
  {
    return true;
  }

  /**
   * For performance reasons we like to stop processing scan lines as
   * soon as possible and this may vary for the type of symbol and
   * its orientation. This methods returns the minimum start width
   * that we expect to find. For instance we know that Interleaved 2 of 5
   * has a minimum segment of 9 (an intersection of 4 and 5) so if we
   * started on a black bar and no bar of 9 or higher is found before
   * the next white bar then we should stop processing.
   *
   *@return  the minimum start width ratio
   */
  double getStartWidthRatio()
  {
    return 9.50;
  }

  /**
   * For performance reasons we like to stop processing scan lines as
   * soon as possible and this may vary for the type of symbol and
   * its orientation. This methods returns the minimum end width
   * that we expect to find. For instance we know that Interleaved 2 of 5
   * has a minimum segment of 9 (an intersection of 4 and 5) so if we
   * stared on a black bar and no bar of 9 or higher is found before
   * the next white bar then we should stop processing.
   *
   *@return  the minimum end width ratio
   */
  double getEndWidthRatio()
  {
    return 9.50;
  }

  /**
   * Called by Debarrer, this method will get all possible starts
   * from a array of bar width. The list of bar widths can start on a
   * white or black bar and end on a similar or different colour bar.
   * Some bar codes (eg Interleaved 2 of 5 and Code 2 of 5) can start
   * and end on different coloured bars.
   * If the scan line contains more than one possible start then two
   * BarCodes should be added by using addEdgeScan(..) method to add
   * the new Edges at the real pixel position. Weighted scanning is
   * added later.
   * This method is called after BarReader.getBarWidths(..) and will
   * all any line of a greyscale image data so it must handle the
   * bwBound value and not assume it will be a combined image.
   *
   *@param  pos             horizontal start of scan (the real value)
   *@param  row             vertical position of the scan (the real value)
   *@param  barsTotal       the total number of bars
   *@param  barWidth        array of int giving the widths of the BarCodes
   *                        in pixels
   *@param  readDirection   integer giving the readDirection to be added
   *                        to the Edge positions
   *@param  bwBound         value the defines a threshold between light
   *                        (greater than value) and black (less than
   *                        or equal to) pixel values
   *@return                 the smallest char width in pixels added
   */
  final int parseScanLine(int pos, int row, int barsTotal, int barWidth[],
                          int readDirection, int bwBound)
  {
    int bar;
    int smallestAdded = Integer.MAX_VALUE;
    int width;

    // find the first bar to start
    if(barWidth[0] == 0) bar = 3;
    else bar = 1;
    width = barWidth[bar];
    for(int i = 1; i < 7; i++)
      width += barWidth[bar + i];

    while(bar + 7 <= barsTotal)
    {
      // The 7 bars cover 10 modules, so width * 7 / 10 is the width of 7 modules.
      int symbWidth = width * 7 / 10;
      int startCode;
      // A start needs a light bar before it at least symbWidth / quietZoneReducer wide, unless it
      // is the first candidate, and a following bar narrower than symbWidth.
      if((bar == 1 || barWidth[bar - 1] > symbWidth / quietZoneReducer) &&
         barWidth[bar + 7] < symbWidth)
      {
        // Start of a possible 7 bar code with the pattern B W B W B W B

        // sample chars starting at edge 1
        startCode = decodeChar(barWidth, bar, 7, 10, 10, 19);
        if(startCode >= 0)
        {
          addEdgeScan(pos, row, barWidth, bar, 7, readDirection, 
                      startCode, true, bwBound);
          if(width < smallestAdded) smallestAdded = width;
        }
      }
      else
      {
        // sample chars starting at edge 2
        if(barWidth[bar - 1] < symbWidth &&
           (bar + 7 == barsTotal - 1 || 
            barWidth[bar + 7] > 
            symbWidth / quietZoneReducer))
        {
          int endCode = decodeChar(barWidth, bar, 7, 10, 20, 29);
          if(endCode >= 0)
          {
            addEdgeScan(pos, row, barWidth, bar, 7, readDirection, 
                        endCode, false, bwBound);
            if(width < smallestAdded) smallestAdded = width;
          }
        }
      }

      // adjust the run size on the new width and move along to find
      // the next character
      width -= (barWidth[bar] + barWidth[bar + 1]);
      bar += 2;
      width += barWidth[bar + 5] + barWidth[bar + 6];
    }

    return smallestAdded;
  }

  /**
   * Work through this strech of bars and try to figure out what bar code
   * it is and how many digits it has, then construct the code value for
   * it.
   *
   *@param  barWidth        array of int giving the widths of the BarCodes
   *                        in pixels (minimum width still unknown)
   *@param  barsTotal       the total number of bars
   *@param  startEdge       the start Edge
   *@param  endEdge         the end Edge
   *@return                 true if able to parse the bar code
   */
  boolean parseScanLine(int barsTotal, int barWidth[], 
                        Edge startEdge, Edge endEdge)
  {
    int bar = 0;
    int code;
    int readPos = 0;

    // Reads start+digit, 5 left digits, the centre, 5 right digits and digit+end: 7+20+5+20+7 = 59
    // bars, 12 digits.
    while(true)
    {
      if(readPos == 0)
      {
        // read the guard
        code = decodeChar(barWidth, bar, 7, 10, 10, 19);
        if(code >= 10 && code < 20)
        {
          bar += 7;
          readPos = 1;
          codes.clear();
          codes.add(new Integer(code - 10));
        }
        else
        {
          return false;
        }
      }
      else if(readPos > 0 && readPos < 6)
      {
        // read the left hand codes
        code = decodeChar(barWidth, bar, 4, 7, 0, 9);
        if(code >= 0 && code < 10)
        {
          bar += 4;
          readPos++;
          codes.add(new Integer(code));
        }
        else
        {
          return false;
        }
      }
      else if(readPos == 6)
      {
        // read the delineator
        code = decodeChar(barWidth, bar, 5, 5, 30, 30);
        if(code == 30)
        {
          bar += 5;
          readPos = 7;
        }
        else
        {
          return false;
        }
      }
      else if(readPos > 6 && readPos < 12)
      {
        // read the right hand code
        code = decodeChar(barWidth, bar, 4, 7, 0, 9);
        if(code >= 0 && code < 10)
        {
          bar += 4;
          readPos++;
          codes.add(new Integer(code));
        }
        else
        {
          return false;
        }
      }
      else if(readPos == 12)
      {
        // read the end guard
        code = decodeChar(barWidth, bar, 7, 10, 20, 29);
        if(code >= 20)
        {
          codes.add(new Integer(code - 20));
          // The codes list is reused on every call and is cleared only when a start is found.
          addScanToBar(codes, 11, startEdge, endEdge);
          break;
        }
        else
        {
          return false;
        }
      }
    }

    return true;
  }
  
  /**
   * Check the validity of the bar code. In essence work out all the
   * numbers and wait for the checksum. The checksum is calculated by
   * multiply the characters for the odd placings by 3 and the
   * even palcings by 1. The checksum should make the total divisable by 10.
   *
   *@param  codes   string containing the codes
   *@return         true if this is a valid code
   */
  private boolean checkSum(String codes)
  {
    // check the sum
    int last = codes.length() - 1;
    int check = (int)codes.charAt(last);
    int sum = 0;
    int k;
    int adjust;

    // Weights by position from the check digit: the digit just before it gets weight 3, then 1,
    // alternating toward the front.
    for(k = last - 1; k >= 0; k -= 2)
    {
      adjust = (int)codes.charAt(k);
      sum += adjust * 3;
    }
    for(k = last - 2; k >= 0; k -= 2)
    {
      adjust = (int)codes.charAt(k);
      sum += adjust;
    }
    // Passes when check = 10 - sum % 10, or when check is 0 and sum % 10 is 0; e.g. sum 58 needs
    // check 2.
    if((10 - sum % 10) != check && (check != 0 || sum % 10 != 0))
      return false;
    
    return true;
  }

  /**
   * Apply a check sum and if it out construct the actual number value.
   *
   *@param  text   the digit values
   *@return     the number
   */
  String makeString(String text)
  {
    // Returns null on a checksum failure; otherwise maps each digit value to its character.
    if(!checkSum(text)) return null;

    // make the final string
    StringBuffer sb = new StringBuffer();
    for(int k = 0; k < text.length(); k++)
    {
      int digit = (int)text.charAt(k); 
      sb.append((char)('0' + digit));
    }

    return new String(sb);
  }
}
