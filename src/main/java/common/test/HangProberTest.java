package common.test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import junit.framework.TestCase;

public class HangProberTest extends TestCase {
  private volatile boolean done;

  private static void busy() {
    for (long i = 0; i < 1000; i++) Math.sqrt(i);
  }

  /** The dump's sections: up, top down, totals, crash up, crash down. */
  private static String[] dump() {
    StringWriter sw = new StringWriter();
    HangProber.it.dump(new PrintWriter(sw));
    return sw.toString().split("<h2>");
  }

  public void testSampledMethodInEveryTree() throws Exception {
    final CountDownLatch traced = new CountDownLatch(1);
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        HangProber.on();
        traced.countDown();
        while (!done) busy();
        HangProber.off();
      }
    });
    t.start();
    traced.await();
    for (int i = 0; i < 200; i++) HangProber.it.sample();
    done = true;
    t.join();
    String[] trees = dump();
    for (int i = 0; i < 3; i++) {
      assertTrue(trees[i], trees[i].contains("common.test.HangProberTest.busy(HangProberTest.java:"));
    }
  }

  public void testCrashInCrashTrees() {
    HangProber.crashed(new IllegalStateException("probe crash"));
    String[] trees = dump();
    for (int i = 3; i < 5; i++) {
      assertTrue(trees[i], trees[i].contains("java.lang.IllegalStateException.probe crash(message:0)"));
    }
  }

  public void testLauncherChainsMainAndWritesDump() throws Exception {
    Path probe = Path.of("/tmp/probe.htm");
    Files.deleteIfExists(probe);
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "common.test.HangProber",
        "wellavik.pub.expression.Example", "age < 30").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    assertTrue(out, out.contains("result: false"));
    String dump = Files.readString(probe);
    assertTrue(dump, dump.contains("<h2>totals</h2>"));
  }
}
