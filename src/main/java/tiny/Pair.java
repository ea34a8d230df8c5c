/*
 * Holds two values in final public fields; cons is the only way to make one.
 */
package tiny;

public class Pair<A, B> {
  public final A first;
  public final B second;

  private Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> cons(A first, B second) {
    return new Pair<A, B>(first, second);
  }
}
