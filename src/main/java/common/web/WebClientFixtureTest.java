/*
 * Writes a small HTML page to a temp file, loads it by file URL through the test's web client, and
 * checks the page title.
 */
package common.web;

import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.File;
import java.nio.file.Files;

public class WebClientFixtureTest extends TestCaseWithWebClient {
  public void testLoadsPageFromFile() throws Exception {
    File f = File.createTempFile("page", ".html");
    f.deleteOnExit();
    Files.writeString(f.toPath(), "<html><head><title>Fixture page</title></head><body></body></html>");
    HtmlPage page = getWebClient().getPage(f.toURI().toURL());
    assertEquals("Fixture page", page.getTitleText());
  }
}
