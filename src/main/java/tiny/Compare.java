package tiny;

public class Compare {
  /** Null-safe equality: two nulls are equal. */
  public static boolean equals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * Gives exactly -1, 0 or 1, by comparing rather than subtracting, since a - b can overflow.
   */
  public static int compareInt(int a, int b) {
    return a < b ? -1 : (a == b ? 0 : 1);
  }
}
