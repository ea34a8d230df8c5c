package tiny;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CollUtils {
  /** Appends value to the list of key, creating the list on first use. */
  public static <K, V> void addToMapList(Map<K, List<V>> map, K key, V value) {
    // A key mapped to null is treated as absent and gets a new list.
    List<V> list = map.get(key);
    if(list == null) {
      list = new ArrayList<V>();
      map.put(key, list);
    }
    list.add(value);
  }

  /** Sorts the given list in place and returns it. */
  public static <T> List<T> sorted(List<T> list, Comparator<? super T> comparator) {
    // Collections.sort is stable and changes the caller's list; an unmodifiable list throws.
    Collections.sort(list, comparator);
    return list;
  }

  /** Sorts the given list in place by natural order and returns it. */
  public static <T extends Comparable<? super T>> List<T> sorted(List<T> list) {
    // Stable, and changes the caller's list.
    Collections.sort(list);
    return list;
  }
}
