package common;

import org.apache.commons.logging.Log;

/** Logs whatever the wrapped task throws, so a task failing on an executor is not silent. */
public class LogOnFailureRunnable implements Runnable {
  private static final Log LOG = Common.getLog();

  private final Runnable r;

  public LogOnFailureRunnable(Runnable r) {
    this.r = r;
  }

  @Override
  public void run() {
    try {
      r.run();
    } catch(Throwable t) {
      LOG.error("Task " + r + " failed", t);
      // Rethrown after logging, so the executor or caller still sees the failure.
      throw t;
    }
  }
}
