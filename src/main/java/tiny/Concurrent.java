/*
 * Builds a ThreadFactory for daemon threads that all carry the one given name.
 */
package tiny;

import java.util.concurrent.ThreadFactory;

public class Concurrent {
  /** Makes daemon threads named after name. */
  public static ThreadFactory daemonThreadFactory(final String name) {
    return new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM running once other threads end.
        t.setDaemon(true);
        return t;
      }
    };
  }
}
