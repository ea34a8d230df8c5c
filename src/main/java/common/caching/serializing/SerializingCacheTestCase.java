/*
 * Base for backend tests. with() first drives the backend's own methods, then a cache from cache()
 * over that same backend; computed records each key computeValue sees, so the steps can tell hits,
 * computes and loader calls apart. Each step depends on the ones before it.
 */
package common.caching.serializing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/** One short pass over any backend, directly and through a {@link SerializingCache}. */
public abstract class SerializingCacheTestCase extends TestCase {
  protected record Key(String s) implements SerializingCacheKey {
    @Override
    public String getSerializedCacheKey() {
      return s;
    }
  }

  /** Keys computed by the caches of {@link #cache}, in order. */
  protected final List<String> computed = new ArrayList<String>();

  /** A cache over the backend that computes "k!" for key k. */
  protected SerializingCache<Key, String> cache(SerializingCacheBackend<String> backend) {
    return new SerializingCache<Key, String>("test", backend) {
      @Override
      protected String computeValue(Key key) {
        computed.add(key.s());
        return key.s() + "!";
      }
    };
  }

  protected void with(SerializingCacheBackend<String> backend) {
    assertNull(backend.get("a"));
    backend.add("a", "1");
    assertEquals("1", backend.get("a"));
    // add leaves an existing value alone; set below overwrites it.
    backend.add("a", "2");
    assertEquals("1", backend.get("a"));
    backend.set("a", "3");
    assertEquals("3", backend.get("a"));
    backend.delete("a");
    assertNull(backend.get("a"));
    backend.set("b", "4");
    // getMulti leaves out keys with no value, here the deleted "a".
    assertEquals(Collections.singletonMap("b", "4"), backend.getMulti(Arrays.asList("a", "b")));

    SerializingCache<Key, String> cache = cache(backend);
    assertEquals("c!", cache.find(new Key("c")));
    assertEquals("c!", cache.find(new Key("c")));
    // The second find of "c" is a hit, so only one compute is recorded.
    assertEquals(Arrays.asList("c"), computed);
    cache.setValue(new Key("c"), "set");
    cache.dropKey(new Key("b"));
    // With a null loader, "b", dropped just before, is computed by computeValue, while "c" comes
    // from the backend as set.
    assertEquals(Map.of(new Key("b"), "b!", new Key("c"), "set"), cache.findMany(Arrays.asList(new Key("b"), new Key("c")), null));
    Map<Key, String> found = cache.findMany(Arrays.asList(new Key("c"), new Key("d")), new SerializingCache.MultiValueLoader<Key, String>() {
      @Override
      public Map<Key, String> loadMany(Collection<Key> keys) {
        // The loader receives only the key missing from the backend.
        assertEquals(Arrays.asList(new Key("d")), new ArrayList<Key>(keys));
        return Collections.singletonMap(new Key("d"), "loaded");
      }
    });
    assertEquals(Map.of(new Key("c"), "set", new Key("d"), "loaded"), found);
    // A loaded value is written to the backend; computed stays unchanged, since loading skips
    // computeValue.
    assertEquals("loaded", backend.get("d"));
    assertEquals(Arrays.asList("c", "b"), computed);
  }
}
