package tiny;

import java.util.Locale;

public class Format {
  /** A byte count in SI units, e.g. 1500 gives "1.5 kB". */
  public static String toSiBytes(long bytes) {
    if(bytes < 1000) return bytes + " B";
    // exp is the power of 1000 at or below bytes, e.g. 2500000 gives 2 and "2.5 MB"; Locale.ROOT
    // keeps the decimal point a dot.
    int exp = (int) (Math.log(bytes) / Math.log(1000));
    return String.format(Locale.ROOT, "%.1f %cB", bytes / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
  }
}
