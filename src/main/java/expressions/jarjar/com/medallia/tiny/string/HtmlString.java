package expressions.jarjar.com.medallia.tiny.string;

import java.util.Formattable;

import org.apache.commons.lang.StringEscapeUtils;

/** A string that is safe to write into HTML as it is. */
public class HtmlString {
  private final String s;

  private HtmlString(String s) {
    this.s = s;
  }

  /**
   * Accepts only a compile-time constant, which is the interned instance; a string built at run
   * time is refused. A copy is interned, so that s itself is not added to the pool.
   */
  public static HtmlString constant(String s) {
    // intern gives the pooled instance, and literals are pooled. So constant("<b>") passes, while
    // a string built at run time is a different object and fails.
    if (new String(s).intern() != s) throw new IllegalArgumentException("Not a constant: " + s);
    return new HtmlString(s);
  }

  /**
   * String.format, in which arguments that are neither HtmlStrings nor numbers are HTML-escaped when
   * formatted by %s, and HtmlStrings go in as they are.
   */
  public static HtmlString format(String format, Object... args) {
    Object[] safe = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      final Object arg = args[i];
      // HtmlStrings are unwrapped so they are not escaped again. Numbers stay raw so %d and %.2f
      // still work. Anything else formats as escaped text, so "<a>" becomes "&lt;a&gt;". Width,
      // precision and flags are ignored, and %d on such an argument throws.
      if (arg instanceof HtmlString) safe[i] = ((HtmlString) arg).s;
      else if (arg instanceof Number) safe[i] = arg;
      else safe[i] = (Formattable) (formatter, flags, width, precision) -> formatter.format("%s", StringEscapeUtils.escapeHtml(String.valueOf(arg)));
    }
    // The format string itself is not escaped.
    return new HtmlString(String.format(format, safe));
  }

  public String asString() {
    return s;
  }
}
