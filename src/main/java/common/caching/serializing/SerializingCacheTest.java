/*
 * Checks two SerializingCache paths: findMany over keys already cached, and a cache built with
 * only a name taking its backend from the static factory.
 */
package common.caching.serializing;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class SerializingCacheTest extends SerializingCacheTestCase {
  public void testFindManyOverDuplicateCachedKeysLoadsNothing() {
    SerializingCache<Key, String> cache = cache(JavaHeapBackend.<String>newInstance(null));
    cache.setValue(new Key("a"), "1");
    // The same key twice, both cached: the result holds one entry, and neither the loader nor
    // computeValue runs.
    Map<Key, String> found = cache.findMany(Arrays.asList(new Key("a"), new Key("a")), new SerializingCache.MultiValueLoader<Key, String>() {
      @Override
      public Map<Key, String> loadMany(Collection<Key> keys) {
        throw new AssertionError("Loader called for " + keys);
      }
    });
    assertEquals(Map.of(new Key("a"), "1"), found);
    assertTrue(computed.isEmpty());
  }

  public void testCachesTakeTheirBackendFromTheFactory() {
    final SerializingCacheBackend<String> backend = JavaHeapBackend.newInstance(null);
    // The factory is static shared state, so the finally block clears it for other tests.
    SerializingCache.setSerializingCacheBackendFactory(new SerializingCache.SerializingCacheBackendFactory() {
      @SuppressWarnings("unchecked")
      @Override
      public <T extends Serializable> SerializingCacheBackend<T> createBackend(boolean shareAcrossCodeVersion, Integer expirationTimeSeconds) {
        // One String backend is returned for every T, hence the unchecked cast.
        return (SerializingCacheBackend<T>) backend;
      }
    });
    try {
      SerializingCache<Key, String> cache = new SerializingCache<Key, String>("factory") {
        @Override
        protected String computeValue(Key key) {
          return "computed";
        }
      };
      cache.setValue(new Key("a"), "1");
      // The backend is read under "a", the key's serialized form.
      assertEquals("1", backend.get("a"));
    } finally {
      SerializingCache.setSerializingCacheBackendFactory(null);
    }
  }
}
