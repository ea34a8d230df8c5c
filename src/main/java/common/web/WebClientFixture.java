package common.web;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;

import tiny.test.TestCaseWithFixtures;

/**
 * Creates an HtmlUnit {@link WebClient} before each test and closes it after.
 */
public class WebClientFixture implements TestCaseWithFixtures.Fixture {
    private final BrowserVersion browserVersion;
    private WebClient webClient;

    private WebClientFixture(BrowserVersion browserVersion) {
        this.browserVersion = browserVersion;
    }

    /** A fixture whose client emulates Firefox. */
    public static WebClientFixture firefoxFixture() {
        return new WebClientFixture(BrowserVersion.FIREFOX);
    }

    @Override
    public void setUp() {
        webClient = new WebClient(browserVersion);
    }

    @Override
    public void tearDown() {
        webClient.close();
        webClient = null;
    }

    public WebClient getWebClient() {
        return webClient;
    }
}
