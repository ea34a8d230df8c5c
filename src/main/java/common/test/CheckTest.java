/*
 * Checks that MustCrash fails with an AssertionError both when here() throws nothing and when it
 * throws another type.
 */
package common.test;

import junit.framework.TestCase;

public class CheckTest extends TestCase {
  public void testMustCrashFailsWithoutTheExpectedThrow() {
    for (final Throwable thrown : new Throwable[] { null, new IllegalStateException() }) {
      try {
        new Check.MustCrash(IllegalArgumentException.class) {
          @Override
          public void here() throws Throwable {
            if (thrown != null) throw thrown;
          }
        };
      } catch (AssertionError e) {
        // The AssertionError is the expected outcome; reaching fail means MustCrash accepted the
        // case.
        continue;
      }
      fail("MustCrash passed on " + thrown);
    }
  }
}
