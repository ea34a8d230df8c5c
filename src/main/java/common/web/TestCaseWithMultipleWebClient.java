package common.web;

import com.gargoylesoftware.htmlunit.WebClient;

import tiny.test.TestCaseWithFixtures;

/**
 * A test case that wants to share one {@link com.gargoylesoftware.htmlunit.WebClient} per test case, but has more than one
 * instance.
 *
 */
public class TestCaseWithMultipleWebClient extends TestCaseWithFixtures {
    /**
     * Creates fresh clients on demand; registered as a fixture so its lifecycle follows each test
     * case.
     */
    private final WebClientMultiFixture wcmf = new WebClientMultiFixture();

    public TestCaseWithMultipleWebClient() {
        addFixture(wcmf);
    }

    protected WebClient newWebClient() {
        return wcmf.newWebClient();
    }
}
