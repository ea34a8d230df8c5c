/*
 * Adapts the generic AbstractCache to a backend addressed by strings. Each key is turned into its
 * serialized string before any backend call. The backend comes from a process-wide factory if one
 * has been set, and otherwise is a JavaHeapBackend. Single lookups go through getValue, bulk
 * lookups through findMany, which fetches in one backend call and then loads whatever is missing.
 * Loaded values are written back through addValue.
 */
package common.caching.serializing;

import common.Common;
import common.caching.AbstractCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;

import tiny.Empty;

public abstract class SerializingCache<K extends SerializingCacheKey, V extends Serializable> extends AbstractCache<K, V> {
  
  private static final Log LOG = Common.getLog();

	private final String name;
  private final SerializingCacheBackend<V> backend;
  
	public SerializingCache(String name) {
	  this(name, false, null);
	}

	public SerializingCache(String name, boolean shareAcrossCodeVersion, Integer expirationTimeSeconds) {
	  // The factory is read once at construction, so setting it later does not change caches that
	  // already exist.
	  this(name, factory != null ? factory.createBackend(shareAcrossCodeVersion, expirationTimeSeconds) : JavaHeapBackend.newInstance(expirationTimeSeconds));
	}
	
	public SerializingCache(String name, SerializingCacheBackend<V> backend) {
	  LOG.info("Initializing SerializingCache " + name + " with backend " + backend.getClass());

	  this.name = name;
	  this.backend = backend;
	}

  @Override
  protected Object getValue(K key) {
    long t = System.nanoTime();
    try {
      V v = backend.get(key.getSerializedCacheKey());
      // A backend miss is reported as the NOT_PRESENT sentinel rather than null.
      return v != null ? v : NOT_PRESENT;
    } finally {
      LOG.debug("[" + name + "] Fetched object from backend in " + Common.nanoToMs(System.nanoTime() - t) + " ms");
    }
  }
  
  public Map<K, V> findMany(Collection<K> keys, MultiValueLoader<K, V> mvl) {
    // Keys are indexed by serialized string, so keys with equal serialized forms collapse to one
    // entry and the last such key is the one returned.
    Map<String, K> serializedKeyMap = Empty.hashMap();
    for(K k : keys) {
      serializedKeyMap.put(k.getSerializedCacheKey(), k);
    }
    
    long t = System.nanoTime();
    Map<String, V> values = backend.getMulti(serializedKeyMap.keySet());
    LOG.debug("[" + name + "] Fetched " + values.size() + " objects from backend in " + Common.nanoToMs(System.nanoTime() - t) + " ms");
    
    Map<K, V> valMap = Empty.hashMap();
    for(Map.Entry<String, V> me : values.entrySet()) {
      valMap.put(serializedKeyMap.get(me.getKey()), me.getValue());
    }
    
    // Counted from the distinct serialized keys, so duplicate keys do not inflate it.
    int missing = serializedKeyMap.size() - values.size();
    if(missing > 0) {
      t = System.nanoTime();

      if(mvl == null) {
        // Without a bulk loader, each missing key is computed separately through find.
        for(Map.Entry<String, K> me : serializedKeyMap.entrySet()) {
          String s = me.getKey();
          if(!values.containsKey(s)) valMap.put(me.getValue(), find(me.getValue()));
        }
      } else {
        Map<String, K> missingKeys = Empty.hashMap(serializedKeyMap);
        // Removes every key the backend returned, leaving only the missing ones for the loader.
        missingKeys.keySet().removeAll(values.keySet());
        Map<K, V> loadedValues = mvl.loadMany(missingKeys.values());
        
        // Loaded values are returned as the loader gave them; addValue then skips any null among
        // them.
        valMap.putAll(loadedValues);
        
        for(Map.Entry<K, V> me : loadedValues.entrySet()) {
          // Stores each loaded value with add, which does not overwrite a key that is already
          // present.
          addValue(me.getKey(), me.getValue());
        }
      }
      
      LOG.debug("[" + name + "] Constructed " + missing + " objects in " + Common.nanoToMs(System.nanoTime() - t) + " ms" + (mvl == null ? " (one-by-one)" : ""));
    }
    
    return valMap;
  }
  
  /** Loads the values for several keys at once */
  public interface MultiValueLoader<K extends SerializingCacheKey, V extends Serializable> {
    public Map<K, V> loadMany(Collection<K> keys);
  }
  
  @Override
  protected void addValue(K key, V value) {
    // Null values are never stored, so a null cannot later be mistaken for a hit.
    if(value == null) return;
    long t = System.nanoTime();
    try {
      backend.add(key.getSerializedCacheKey(), value);
    } catch(IllegalArgumentException e) {
      LOG.warn("[" + name + "] Tried to add too large object with key: " + key, e);
    } finally {
      LOG.debug("[" + name + "] Added object to backend in " + Common.nanoToMs(System.nanoTime() - t) + " ms");
    }
  }

  /**
   * Uses {@link SerializingCacheBackend#set(String, V) set} to set the value to the backend,
   * overwriting any existing value.
   */
  @Override
  public void setValue(K key, V value) {
    if(value == null) throw new RuntimeException("Cannot set a value to null in a SerializingCache");
    long t = System.nanoTime();
    try {
      backend.set(key.getSerializedCacheKey(), value);
    } finally {
      LOG.debug("[" + name + "] Set object in backend in " + Common.nanoToMs(System.nanoTime() - t) + " ms");
    }
  }

  @Override
  public void dropKey(K key) {
    backend.delete(key.getSerializedCacheKey());
  }
  
  public interface SerializingCacheBackendFactory {
    <T extends Serializable> SerializingCacheBackend<T> createBackend(boolean shareAcrossCodeVersion, Integer expirationTimeSeconds);
  }
  
  /**
   * Volatile so that a factory set on one thread is seen by caches built on other threads.
   */
  private static volatile SerializingCacheBackendFactory factory;

  public static void setSerializingCacheBackendFactory(SerializingCacheBackendFactory backendFactory) {
    factory = backendFactory;
  }
}
