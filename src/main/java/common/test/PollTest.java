/*
 * Exercises Poll loops: stopping on the first pass, stopping after a few sleeps, timing out with
 * and without the required flag, naming the last stopIfEq value on time-out, and nanosecond steps.
 */
package common.test;

import java.util.concurrent.TimeUnit;

import tiny.test.TestCaseWithFixtures;

public class PollTest extends TestCaseWithFixtures {
  public void testImmediate() {
    long start = System.nanoTime();
    for (Poll x : Poll.loop(2000, 10 * 1000)) {
      x.stop();
    }
    assertTrue(System.nanoTime() - start < 1000000000);
  }
  public void testWaitOne() {
    long start = System.nanoTime();
    int count=0;
    for (Poll x : Poll.loop(100, 10 * 1000)) {
      x.stopIf(++count > 3);
    }
    // Count 4 stops the loop, and passes 2 to 4 each sleep 100 ms first, so at least 300 ms pass.
    assertTrue(System.nanoTime() - start > 100000000);
  }
  public void testWaitFail() {
    new Check.MustCrash(AssertionError.class) {
      @Override
      public void here() throws Throwable {
        int count=0;
        for (Poll x : Poll.loop(10, 100)) {
          x.stopIf(++count > 30);
        }
      }
    };
  }
  public void testTimeoutNamesLastValue() {
    int count = 0;
    try {
      for (Poll x : Poll.loop(10, 100)) {
        x.stopIfEq(-1, ++count);
      }
    } catch (AssertionError e) {
      // count is read after the throw, so the message must name the value of the last stopIfEq
      // call.
      assertEquals("Poll timed out (value now: " + count + ")", e.getMessage());
      return;
    }
    fail("Poll did not time out");
  }
  public void testWaitNoFail() {
    int count=0;
    for (Poll x : Poll.loop(10, 100).noRequired()) {
      x.stopIf(++count > 30);
    }
    // hasNext reads the clock before next sleeps: count k runs near 10(k-1) ms, so the pass
    // starting at 90 ms still sleeps and makes count 11, and the check at 100 ms ends the loop.
    assertTrue(count > 8 && count <= 11);
  }
  public void testGranularity() {
    long start = System.nanoTime();
    int count=0;
    for (Poll x : Poll.loop(1, 1000000000, TimeUnit.NANOSECONDS)) {
      x.stopIf(++count > 1);
    }
    assertTrue(System.nanoTime() - start > 1);
  }
}
