package common.web;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;

import java.util.ArrayList;
import java.util.List;

import tiny.test.TestCaseWithFixtures;

/**
 * Makes a new Firefox {@link WebClient} on each call; all of them are closed after the test.
 */
public class WebClientMultiFixture implements TestCaseWithFixtures.Fixture {
    private final List<WebClient> webClients = new ArrayList<WebClient>();

    public WebClient newWebClient() {
        WebClient webClient = new WebClient(BrowserVersion.FIREFOX);
        // Kept so that tearDown can close it.
        webClients.add(webClient);
        return webClient;
    }

    @Override
    public void setUp() {
    }

    @Override
    public void tearDown() {
        for (WebClient webClient : webClients) {
            webClient.close();
        }
        // Cleared so the next test starts empty and no client is closed twice.
        webClients.clear();
    }
}
