/*
 * Hamcrest matcher for strings: matches needs the whole string to fit the pattern, while contains
 * looks for a match anywhere in it and compiles the pattern with the given Pattern flags.
 */
package common.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.junit.internal.matchers.TypeSafeMatcher;

/** Do a partial or total regex match. */
public class RegexMatcher extends TypeSafeMatcher<String> {
  private final Pattern pat;
  private final boolean partialMatch;
  private RegexMatcher(String regex, boolean partialMatch) {
    pat = Pattern.compile(regex);
    this.partialMatch = partialMatch;
  }
  private RegexMatcher(String regex, boolean partialMatch, int flags) {
    pat = Pattern.compile(regex, flags);
    this.partialMatch = partialMatch;
  }
  public static RegexMatcher matches(String regex) {
    return new RegexMatcher(regex, false);
  }
  public static RegexMatcher contains(String regex, int flags) {
    return new RegexMatcher(regex, true, flags);
  }
  @Override
  public boolean matchesSafely(String s) {
    Matcher matcher = pat.matcher(s);
    // find succeeds on any substring, so contains("b.", 0) accepts "abc" while matches("b.")
    // rejects it, since matches needs the whole input.
    return partialMatch ? matcher.find() : matcher.matches();
  }
  public void describeTo(Description description) {
    description.appendText("a string matching \"" + pat.toString() + "\"");
  }
}
