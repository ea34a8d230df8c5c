package common.caching.serializing;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/** Where a {@link SerializingCache} keeps its values, by serialized key. */
public interface SerializingCacheBackend<V extends Serializable> {
  /** @return the value, or null when there is none */
  V get(String key);

  /** @return the values of the keys found */
  Map<String, V> getMulti(Collection<String> keys);

  /** Stores the value unless the key already has one. */
  void add(String key, V value);

  /** Stores the value, overwriting any existing one. */
  void set(String key, V value);

  /**
   * Afterwards get returns null for the key, as the shared backend test checks.
   */
  void delete(String key);
}
