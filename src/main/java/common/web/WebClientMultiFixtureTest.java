/*
 * Each newWebClient call in one test gives a different client.
 */
package common.web;

public class WebClientMultiFixtureTest extends TestCaseWithMultipleWebClient {
  public void testNewClientsAreDistinct() {
    assertNotSame(newWebClient(), newWebClient());
  }
}
