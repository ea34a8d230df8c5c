package common.caching;

/**
 * A cache that computes a missing value once and keeps it.
 */
public abstract class AbstractCache<K, V> {
  /** Returned by {@link #getValue} when the key has no value. */
  protected static final Object NOT_PRESENT = new Object();

  /** The cached value of key; on a miss it is computed, stored and returned. */
  @SuppressWarnings("unchecked")
  public V find(K key) {
    Object v = getValue(key);
    // Compared by identity with the sentinel, not with null, so a cached null is a hit.
    if(v != NOT_PRESENT) return (V) v;
    V computed = computeValue(key);
    // addValue does not overwrite. If another caller stored first, that value stays, but this call
    // still returns its own computed value.
    addValue(key, computed);
    return computed;
  }

  /** Computes the value of a key that is not cached. */
  protected abstract V computeValue(K key);

  /** The cached value, or {@link #NOT_PRESENT}. */
  protected abstract Object getValue(K key);

  /** Stores the value unless the key already has one. */
  protected abstract void addValue(K key, V value);

  /** Stores the value, overwriting any existing one. */
  public abstract void setValue(K key, V value);

  /**
   * Removes any value of key, so the next find computes it again.
   */
  public abstract void dropKey(K key);
}
