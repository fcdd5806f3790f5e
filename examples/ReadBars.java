// Reads the bar codes in one image and prints one line each: symbology number, tab, text, and
// for a supplement a tab, "+" and its text.
//   java -cp target/classes examples/ReadBars.java IMAGE ARG...
// Each ARG names a public boolean field of ReadOptions to switch on (code39, readSouth, plus5,
// ...), or is NAME=VALUE: a public boolean or int field of ReadOptions, else an xOptions property.
import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;
import javax.imageio.ImageIO;
import lorvitra.bars.BarCode;
import lorvitra.bars.BarReader;
import lorvitra.bars.ReadOptions;

public class ReadBars {
  public static void main(String[] args) throws Exception {
    ReadOptions options = new ReadOptions();
    // Index 0 is the image path, so options are read from index 1.
    for (int i = 1; i < args.length; i++) {
      String name = args[i], value = "true";
      int eq = name.indexOf('=');
      if (eq >= 0) {
        value = name.substring(eq + 1);
        name = name.substring(0, eq);
      }
      Field field;
      try {
        field = ReadOptions.class.getField(name);
      } catch (NoSuchFieldException e) {
        field = null;
      }
      // An ARG without "=" takes the value "true"; a name that matches no public boolean or int
      // field goes into xOptions as text.
      if (field != null && field.getType() == boolean.class) {
        field.setBoolean(options, Boolean.parseBoolean(value));
      } else if (field != null && field.getType() == int.class) {
        // A value that is not a whole number throws NumberFormatException and stops the program.
        field.setInt(options, Integer.parseInt(value));
      } else {
        if (options.xOptions == null) options.xOptions = new Properties();
        options.xOptions.setProperty(name, value);
      }
    }
    BarCode[] found;
    try {
      found = new BarReader(ImageIO.read(new File(args[0]))).readBars(options);
    } catch (IllegalArgumentException e) {
      System.out.println(e.getMessage());
      System.exit(1);
      // Never reached after exit; it lets found count as assigned below.
      return;
    }
    for (BarCode bar : found) {
      String line = bar.getSymbologyInt() + "\t" + bar.getString();
      if (bar.getSupplemental() != null) line += "\t+" + bar.getSupplemental().getString();
      System.out.println(line);
    }
  }
}
