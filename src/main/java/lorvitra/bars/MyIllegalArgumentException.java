/*
 * An exception whose message depends on an evaluation check run by run(). The check reads a
 * resource named by the ini argument, decodes and checksums it, rejects files dated more than a
 * day ahead in listed directories, and tests the current time against a window. On success the
 * stored message becomes empty and getPermissionStatus returns true. The stored message starts
 * empty, so the status means something only after run has executed.
 */
package lorvitra.bars;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;

class MyIllegalArgumentException extends IllegalArgumentException implements
    Runnable {
  private static final int RAND_LENGTH = 256;
  private static final int RAND_START = 97;
  private static final String SEP = "|";
  private String sMessage = "";
  private String iniFile;

  MyIllegalArgumentException(String ini, String ignore, String message) {
    super(message);
    iniFile = ini;
  }

  public void printStackTrace() {
    System.out.println(getMessage());
  }

  public void printStackTrace(PrintStream s) {
    s.println(getMessage());
  }

  public void printStackTrace(PrintWriter s) {
    s.println(getMessage());
  }

  boolean getPermissionStatus() {
    return getMessage().length() == 0;
  }

  public String getMessage() {
    return sMessage;
  }

  public void run() {
    String s;
    try {
      // Any exception from the check, such as an absent property or an unparsable number, leaves
      // the constructor's message in place.
      s = checkEval() ? "" : super.getMessage();
    }
    catch (Exception e) {
      s = super.getMessage();
    }
    sMessage = s;
  }

  private final boolean checkEval() {
    long now = ( (new Date()).getTime());
    long t24 = 1440L * 60L * 1000L;
    InputStream stream = ClassLoader.getSystemResourceAsStream(iniFile);
    if (stream == null) {
      return false;
    }
    DataInputStream dStream;
    byte[] bytes;
    int r = RAND_START;
    int n;
    try {
      dStream = new DataInputStream(stream);
      bytes = new byte[dStream.available()];
      dStream.readFully(bytes);
      dStream.close();
      n = RAND_LENGTH;
    }
    catch (IOException ie) {
      return false;
    }

    // The first 256 bytes are a key. Each later byte is decoded against key bytes 97 to 255 in
    // turn, wrapping back to 97.
    while (n < bytes.length) {
      int tmp = bytes[r];
      // Subtracts within the printable range 32..126, wrapping modulo 94. Example: stored 40 with
      // key 50 gives -10, then 84, written back as 116.
      tmp = ( (bytes[n]) - 32) - (tmp - 32);
      if (tmp < 0) {
        tmp += 94;
      }
      bytes[n] = (byte) (tmp + 32);
      ++r;
      ++n;
      if (r == 256) {
        r = RAND_START;
      }
    }

    String line = new String(bytes, RAND_LENGTH, bytes.length - RAND_LENGTH);
    int pos0 = line.lastIndexOf(SEP);
    long iniSum = ((Long.valueOf(line.substring(pos0 + SEP.length())).
                    longValue()));
    long iniSum2 = 0;
    for (n = 0; n < RAND_LENGTH; n++) {
      iniSum2 += ( (long) (bytes[n])) * ( (n % 11) + 1);
    }
    // the checksum covers the text up to and including the last separator
    for (n = 0; n < pos0 + SEP.length(); n++) {
      iniSum2 += ( (long) (bytes[n + RAND_LENGTH])) * ( (n % 11) + 1);
    }

    if (iniSum != iniSum2) {
      return false;
    }

    StringTokenizer t = new StringTokenizer(line, SEP);
    System.getProperty(t.nextToken());
    String rejProps = System.getProperty(t.nextToken());
    // The first token names an ignored property, and the second names a property whose value
    // supplies the delimiters. The next seven name properties listing directories, and any file
    // there modified more than a day after now fails the check.
    for (n = 0; n < 7; n++) {
      StringTokenizer g = new StringTokenizer(System.getProperty(t.nextToken()),
                                              rejProps);
      while (g.hasMoreTokens()) {
        String dirName = g.nextToken();
        File f = new File(dirName);
        if (f.isDirectory()) {
          File files[] = f.listFiles();
          for (int q = 0; q < files.length; q++) {
            if (files[q].lastModified() > (now + t24)) {
              return false;
            }
          }
        }
      }
    }

    String sTitle = t.nextToken();
    String sEvalSt = t.nextToken();
    String s2 = t.nextToken();
    long b = Long.parseLong(t.nextToken());
    // The window runs from one day before b to 32 days after it, in epoch milliseconds, so e = b +
    // 2,764,800,000.
    long e = b + 32 * t24;

    Date bmdn = new Date(e);
    if (now >= (b - t24) && now <= e) {
      System.out.println(sTitle + s2);
      System.out.println(sEvalSt + bmdn);
      return true;
    }
    return false;
  }
}
