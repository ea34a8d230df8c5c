package tiny.test;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/** A JUnit 3 test case whose fixtures are set up before each test and torn down after it. */
public abstract class TestCaseWithFixtures extends TestCase {
  /** Something a test needs around it. */
  public interface Fixture {
    void setUp() throws Exception;
    void tearDown() throws Exception;
  }

  private final List<Fixture> fixtures = new ArrayList<Fixture>();

  /**
   * Add fixtures before the test runs, e.g. in the constructor, so that setUp sees them.
   */
  protected void addFixture(Fixture fixture) {
    fixtures.add(fixture);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The base setup runs first, then the fixtures in the order they were added.
    for (Fixture f : fixtures) f.setUp();
  }

  /** Runs after each test, also when it failed, since TestCase.runBare calls it in a finally. */
  @Override
  protected void tearDown() throws Exception {
    for (Fixture f : fixtures) f.tearDown();
    // The fixtures go down first, in the order they were added, then the base tear-down.
    super.tearDown();
  }
}
