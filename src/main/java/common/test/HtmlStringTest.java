/*
 * Checks HtmlString: constant keeps literal text unchanged but rejects a string made at run time,
 * and format escapes plain arguments but not HtmlString ones.
 */
package common.test;

import expressions.jarjar.com.medallia.tiny.string.HtmlString;

import junit.framework.TestCase;

public class HtmlStringTest extends TestCase {
  public void testStrings() {
    // Built by substring at run time, so it equals a literal without being one, and the test
    // requires constant to throw for it.
    String evil = " evil".substring(1);
    try {
      HtmlString.constant(evil);
      fail("This should have bombed.");
    } catch (Exception e) {
    }
    assertEquals("plain", HtmlString.constant("plain").asString());
    assertEquals("<foo", HtmlString.constant("<foo").asString());
    assertEquals("<foo=&lt; 1 0.5>",
      HtmlString.format("<foo=%s %d %3.1f>", "<", 1, 0.5).asString());
    assertEquals("<foo=<b>>",
      HtmlString.format("<foo=%s>",
      HtmlString.constant("<b>")).asString());
  }
}
