package common.web;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;

import tiny.test.TestCaseWithFixtures;

/**
 * Creates an HtmlUnit {@link WebClient} before each test and closes it after.
 */
public class WebClientFixture implements TestCaseWithFixtures.Fixture {
    private WebClient webClient;

    /**
     * Instances come only from firefoxFixture.
     */
    private WebClientFixture() {
    }

    /** A fixture whose client emulates Firefox. */
    public static WebClientFixture firefoxFixture() {
        return new WebClientFixture();
    }

    @Override
    public void setUp() {
        // A new client for every test, so no state is carried between tests.
        webClient = new WebClient(BrowserVersion.FIREFOX);
    }

    @Override
    public void tearDown() {
        webClient.close();
        // Cleared so that getWebClient between tests gives null instead of a closed client.
        webClient = null;
    }

    public WebClient getWebClient() {
        return webClient;
    }
}
