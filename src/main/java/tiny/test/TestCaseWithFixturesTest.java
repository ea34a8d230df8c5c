/*
 * Runs a failing TestCaseWithFixtures and checks that its fixture is still torn down, by logging
 * each fixture and test call to a shared list in order.
 */
package tiny.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestResult;

public class TestCaseWithFixturesTest extends TestCase {
  static final List<String> events = new ArrayList<String>();

  public static class Failing extends TestCaseWithFixtures {
    public Failing() {
      // JUnit 3 runs the method with this name by reflection.
      setName("testFails");
      addFixture(new Fixture() {
        public void setUp() {
          events.add("setUp");
        }
        public void tearDown() {
          events.add("tearDown");
        }
      });
    }
    public void testFails() {
      events.add("test");
      fail();
    }
  }

  public void testFixtureIsTornDownAfterAFailedTest() {
    // run() records the fail() in the result instead of throwing.
    TestResult result = new Failing().run();
    assertEquals(1, result.failureCount());
    assertEquals(Arrays.asList("setUp", "test", "tearDown"), events);
  }
}
