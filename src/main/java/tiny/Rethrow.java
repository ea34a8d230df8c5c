package tiny;

public class Rethrow {
  /** An unchecked exception for callers to throw, with the comment in its message and t as cause. */
  public static RuntimeException rethrowWithComment(Throwable t, String comment) {
    // Returned, not thrown, so callers write throw rethrowWithComment(t, comment).
    return new RuntimeException(comment + ": " + t, t);
  }
}
