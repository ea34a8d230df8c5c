package common.web;

import com.gargoylesoftware.htmlunit.WebClient;

import tiny.test.TestCaseWithFixtures;

/**
 * A test case that wants to share one {@link com.gargoylesoftware.htmlunit.WebClient} per test case.
 *
 */
public class TestCaseWithWebClient extends TestCaseWithFixtures {
    private final WebClientFixture wcf = WebClientFixture.firefoxFixture();

    /**
     * The fixture must be added here so the shared client is set up and torn down with each test.
     */
    public TestCaseWithWebClient() {
        addFixture(wcf);
    }

    protected WebClient getWebClient() {
        return wcf.getWebClient();
    }
}
