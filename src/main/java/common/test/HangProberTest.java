/*
 * Tests HangProber. Sampling a thread marked with on() puts its frames into the first three dump
 * sections, crashed() puts an exception into the last two, and the launcher, run in a child JVM,
 * runs a chained main and writes a dump to the probe file.
 */
package common.test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import junit.framework.TestCase;

public class HangProberTest extends TestCase {
  /**
   * The file the launched child is expected to write its dump to; launch deletes it first, so a
   * read sees only that run.
   */
  private static final Path PROBE = Path.of("/tmp/probe.htm");
  /**
   * Set by the test thread and read in the traced thread's loop; volatile so the loop sees the
   * change and stops.
   */
  private volatile boolean done;

  private static void busy() {
    // Gives the sampler a frame of its own, busy, to find in the dump.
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
    // Sampling starts only after on() has run in the traced thread.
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

  /** Runs the launcher in a child JVM; returns its output, after checking that it exits 0. */
  private static String launch(String... chained) throws Exception {
    Files.deleteIfExists(PROBE);
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "common.test.HangProber"));
    command.addAll(Arrays.asList(chained));
    // Merging stderr into stdout leaves one pipe, read fully before waitFor, so the child cannot
    // stall on a full unread buffer.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  public void testLauncherChainsMainAndWritesDump() throws Exception {
    String out = launch("wellavik.pub.expression.Example", "age < 30");
    assertTrue(out, out.contains("result: false"));
    String dump = Files.readString(PROBE);
    assertTrue(dump, dump.contains("<h2>totals</h2>"));
  }

  /** Chained by the launcher test: records one crash. */
  public static void main(String[] args) {
    // Runs in the child JVM; the crash it records must reach that child's dump file.
    HangProber.crashed(new IllegalStateException("launched crash"));
  }

  public void testLauncherDumpsCrashesOfTheChainedProgram() throws Exception {
    launch("common.test.HangProberTest");
    // Piece 3 of the split is the crash up section.
    String crashUp = Files.readString(PROBE).split("<h2>")[3];
    assertTrue(crashUp, crashUp.contains("java.lang.IllegalStateException.launched crash(message:0)"));
  }
}
