/*
 * Builds a real lock contention, then checks the rendered page: the blocked thread with its lock
 * holder, the holder's running operation time, and a name and state filter that leaves only the
 * blocked thread. A second test checks that operation starts and ends must alternate.
 */
package common.web;

import common.test.Poll;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;

import junit.framework.TestCase;

public class ThreadDumpRendererTest extends TestCase {
  /** The part of the page that shows the group with the given CSS class. */
  private static String group(String page, String cssClass) {
    // The group runs from its own div to the next group div, or to the page end for the last
    // group.
    int start = page.indexOf("<div class=\"group " + cssClass + "\">");
    assertTrue(cssClass + " in " + page, start >= 0);
    int end = page.indexOf("<div class=\"group ", start + 1);
    return page.substring(start, end < 0 ? page.length() : end);
  }

  public void testBlockedThreadAndFilters() throws Exception {
    ThreadDumpRenderer.setThreadContentionMonitoring(true);
    final Object lock = new Object();
    final CountDownLatch held = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    Thread holder = new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (lock) {
          // Registered while the lock is held, so the holder shows an operation time; the end call
          // below pairs it.
          ThreadDumpRenderer.registerOperationStart();
          held.countDown();
          try {
            // The holder waits on the latch with the lock still held, which leaves it WAITING and
            // the waiter BLOCKED.
            release.await();
          } catch (InterruptedException e) {
            throw new AssertionError(e);
          }
          ThreadDumpRenderer.registerOperationEnd();
        }
      }
    }, "dump-holder");
    Thread waiter = new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (lock) {
          lock.notify();
        }
      }
    }, "dump-waiter");
    holder.start();
    held.await();
    waiter.start();
    try {
      // Renders only once the waiter is actually blocked, so it is sure to be in the blocked
      // group.
      for (Poll p : Poll.loop(10, 5000)) {
        p.stopIfEq(Thread.State.BLOCKED, waiter.getState());
      }
      String page = ThreadDumpRenderer.render(null, null);
      assertTrue(page, group(page, "blocked").contains("<b>dump-waiter</b> id " + waiter.getId()));
      assertTrue(page, group(page, "blocked").contains(" held by dump-holder (id " + holder.getId() + ")"));
      assertTrue(page, group(page, "waiting").matches("(?s).*<b>dump-holder</b> id " + holder.getId() + ", operation \\d+ ms.*"));

      String filtered = ThreadDumpRenderer.render("dump-", EnumSet.of(ThreadDumpRenderer.ThreadState.BLOCKED));
      assertTrue(filtered, filtered.contains("<b>dump-waiter</b>"));
      assertFalse(filtered, filtered.contains("<b>dump-holder</b>"));
      // Exactly one thread div: the filter kept only the waiter.
      assertEquals(filtered, 1, filtered.split("class=\"thread\"").length - 1);
    } finally {
      // Releasing the latch lets the holder end its operation and free the lock, so both threads
      // finish and can be joined even when an assertion fails.
      release.countDown();
      holder.join();
      waiter.join();
    }
  }

  public void testOperationStartAndEndMustPair() {
    ThreadDumpRenderer.registerOperationStart();
    try {
      ThreadDumpRenderer.registerOperationStart();
      fail("Nested start");
    } catch (IllegalStateException e) {
      // expected
    }
    // Closes the first start, so the following end has no start to match.
    ThreadDumpRenderer.registerOperationEnd();
    try {
      ThreadDumpRenderer.registerOperationEnd();
      fail("End without start");
    } catch (IllegalStateException e) {
      // expected
    }
  }
}
