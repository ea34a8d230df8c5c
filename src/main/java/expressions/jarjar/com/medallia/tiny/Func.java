package expressions.jarjar.com.medallia.tiny;

/** A function from A to B. */
public interface Func<A, B> {
  /**
   * The single abstract method lets a lambda implement this interface.
   */
  B call(A a);
}
