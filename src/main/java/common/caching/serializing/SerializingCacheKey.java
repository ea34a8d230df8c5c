package common.caching.serializing;

/** A key of a {@link SerializingCache}; keys with equal serialized forms share one entry. */
public interface SerializingCacheKey {
  /**
   * The cache passes this string to the backend unchanged; the factory test reads Key("a") back
   * under "a".
   */
  String getSerializedCacheKey();
}
