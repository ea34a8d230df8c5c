package tiny;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Factories for new, empty collections. */
public class Empty {
  public static <K, V> Map<K, V> hashMap() {
    return new HashMap<K, V>();
  }

  /** A copy of the given map. */
  public static <K, V> Map<K, V> hashMap(Map<? extends K, ? extends V> m) {
    // A new map each call, so later changes to m do not show in it.
    return new HashMap<K, V>(m);
  }

  public static <K, V> ConcurrentMap<K, V> concurrentMap() {
    // ConcurrentHashMap rejects null keys and null values.
    return new ConcurrentHashMap<K, V>();
  }

  public static <T> ListBuilder<T> buildList() {
    return new ListBuilder<T>();
  }

  /** Builds a list one element at a time. */
  public static class ListBuilder<T> {
    private final List<T> list = new ArrayList<T>();

    public ListBuilder<T> add(T x) {
      list.add(x);
      return this;
    }

    /**
     * The builder's own list, not a copy, so later add calls show in it.
     */
    public List<T> get() {
      return list;
    }
  }
}
