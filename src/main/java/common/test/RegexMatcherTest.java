/*
 * matches needs the whole string to fit the pattern, contains any part, here with case ignored;
 * "abcd" fails matches on its extra character.
 */
package common.test;

import static org.junit.Assert.assertThat;

import java.util.regex.Pattern;

import junit.framework.TestCase;

public class RegexMatcherTest extends TestCase {
  public void testFullAndPartialMatch() {
    assertThat("abc", RegexMatcher.matches("a.c"));
    assertThat("xxABCxx", RegexMatcher.contains("abc", Pattern.CASE_INSENSITIVE));
    assertFalse(RegexMatcher.matches("a.c").matches((Object) "abcd"));
  }
}
