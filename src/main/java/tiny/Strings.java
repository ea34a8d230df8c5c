package tiny;

public class Strings {
  /** An enum constant for display, e.g. WEB_SOCKET_READ gives "Web socket read". */
  public static String formatEnum(Enum<?> e) {
    String s = e.name().replace('_', ' ').toLowerCase();
    // Only the first letter is upper-cased; the rest of the name stays lower-case.
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
