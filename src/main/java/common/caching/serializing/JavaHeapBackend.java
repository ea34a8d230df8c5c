/*
 * Keeps serialized cache entries in an in-memory LRU map whose size is bounded by total bytes, not
 * by entry count. Every read and write of the map runs as a task on one shared single-thread
 * executor, so the map and its byte counter are only ever touched by that thread. Reads (get,
 * getMulti) submit a task and block for its result. Writes (add, set, delete) are queued and
 * return at once. Values are turned into entries on the caller's thread, and expiry is checked
 * there after the entry comes back.
 */
package common.caching.serializing;

import common.Common;
import common.LogOnFailureRunnable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;

import tiny.Concurrent;
import tiny.Empty;
import tiny.Format;
import tiny.Rethrow;

/**
 * Cache that stores objects on the Java heap.
 * 
 */
public class JavaHeapBackend<V extends Serializable> implements SerializingCacheBackend<V> {
  private static final Log LOG = Common.getLog();
  
  /**
   * Static, so every instance and every test queues on this one thread; tasks run one at a time in
   * submission order, which is what lets the unsynchronized map below be used without locks.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor(Concurrent.daemonThreadFactory("JavaHeapBackend"));
  
  /** Maximum number of bytes we will store in an instance of this map */
  private static final long HIGH_SIZE_IN_BYTES = 2 * 1024 * 1024;
  /** Maximum size of a single element */
  private static final long MAX_ELEMENT_SIZE_IN_BYTES = 1 * 1024 * 1024;
  
  /**
   * Entry form of a value as built by the transcoder; size() feeds the byte accounting and
   * expiresTime() is compared with the wall clock on each read.
   */
  public interface JavaHeapEntry extends Serializable {
    /** @return the size in bytes of this entry */
    int size();

    /** @return the epoch ms at which this entry is stale */
    long expiresTime();
  }
  
  private final JavaHeapTranscoder transcoder;
  /**
   * Byte limit for the map; a single entry larger than this is rejected in put, and the total
   * above it triggers eviction.
   */
  private final long highSizeInBytes;

  /**
   * Null means entries never expire; otherwise it is the lifetime in ms added to the time of each
   * add or set.
   */
  private final Long expirationTimeMs;
  
  private JavaHeapBackend(long highSizeInBytes, Long expirationTimeMs) {
    transcoder = new JavaHeapTranscoder();
    this.highSizeInBytes = highSizeInBytes;
    this.expirationTimeMs = expirationTimeMs;
  }
  
  /**
   * Running sum of size() over the stored entries, updated only on the executor thread; tests read
   * it only after draining the queue.
   */
  private long sizeInBytes = 0;
  /**
   * The access-order flag makes get and put move a key to the most recent end, so the eldest entry
   * is the least recently used.
   */
  private final Map<String, JavaHeapEntry> heap = new LinkedHashMap<String, JavaHeapEntry>(16, 0.75f, true/**LRU*/) {
    @Override
    public JavaHeapEntry put(String key, JavaHeapEntry value) {
      if(value.size() > highSizeInBytes) {
        throw new RuntimeException("Size (" + value.size() + ") of object for key " + key + " exceeds high size of " + highSizeInBytes);
      }
      // Added before super.put so that removeEldestEntry, which runs inside super.put after a new
      // key is inserted, sees the new total.
      sizeInBytes += value.size();
      // When a key is replaced, super.put returns the old entry and its size is taken back off;
      // e.g. set of an 8-byte value over an 8-byte one gives 8 + 8 - 8 = 8.
      return handleRemoved(super.put(key, value));
    }
    @Override
    public JavaHeapEntry remove(Object key) {
      return handleRemoved(super.remove(key));
    }
    private JavaHeapEntry handleRemoved(JavaHeapEntry removed) {
      if(removed != null) {
        sizeInBytes -= removed.size();
      }
      return removed;
    }
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, JavaHeapEntry> eldest) {
      // Evicts one eldest entry per insertion once the total passes the limit. E.g. limit 20 with
      // 8-byte entries 1 and 2 (16 bytes), where 1 was just read: adding 3 makes 24, so 2 is
      // dropped, leaving 16. The size is subtracted here because the map drops the entry
      // internally without going through the overridden remove.
      if(sizeInBytes > highSizeInBytes) {
        int n = eldest.getValue().size();
        LOG.debug("Removing eldest entry [" + size() + " elements / " + Format.toSiBytes(sizeInBytes) + "]: " + eldest.getKey() + " (" + Format.toSiBytes(n) + ")");
        sizeInBytes -= n;
        return true;
      }
      return false;
    }
  };

  @Override
  public V get(final String key) {
    return fromEntry(key, waitFor(key, executor.submit(new Callable<JavaHeapEntry>() {
      @Override
      public JavaHeapEntry call() {
        return getSync(key);
      }
    })));
  }
  
  @Override
  public Map<String, V> getMulti(final Collection<String> keys) {
    Map<String, JavaHeapEntry> entries = waitFor(keys, executor.submit(new Callable<Map<String, JavaHeapEntry>>() {
      @Override
      public Map<String, JavaHeapEntry> call() {
        Map<String, JavaHeapEntry> m = Empty.hashMap();
        for(String key : keys) {
          JavaHeapEntry v = getSync(key);
          if(v != null) {
            m.put(key, v);
          }
        }
        LOG.debug("Found " + m.size() + " / " + keys.size() + " keys: " + m.keySet());
        return m;
      }
    }));
    
    Map<String, V> values = Empty.hashMap();
    for(Map.Entry<String, JavaHeapEntry> me : entries.entrySet()) {
      V v = fromEntry(me.getKey(), me.getValue());
      if(v != null) {
        values.put(me.getKey(), v);
      }
    }
    return values;
  }
  
  /**
   * Blocks the caller until the executor task finishes. On interrupt it restores the thread's
   * interrupt flag before rethrowing; a failure inside the task is rethrown as its cause.
   */
  private <X> X waitFor(Object key, Future<X> f) {
    try {
      return f.get();
    } catch(InterruptedException e) {
      Thread.currentThread().interrupt();
      throw Rethrow.rethrowWithComment(e, "Interrupted while fetching key " + key);
    } catch(ExecutionException e) {
      throw Rethrow.rethrowWithComment(e.getCause(), "Exception while fetching key " + key);
    }
  }
  
  private V fromEntry(String key, JavaHeapEntry entry) {
    if(entry == null) return null;
    // Expiry is judged on the caller's thread; the stale key is removed by a queued delete, so it
    // stays in the map until that task runs.
    if(entry.expiresTime() < System.currentTimeMillis()) {
      delete(key);
      return null;
    }
    // Unchecked cast: the entry is trusted to decode to the type it was stored as.
    return (V) transcoder.fromEntry(entry);
  }
  
  private JavaHeapEntry getSync(final String key) {
    JavaHeapEntry entry = heap.get(key);
    if(entry == null) {
      LOG.debug("Cache miss for " + key);
      return null;
    }
    LOG.debug("Fetching key " + key + ", size: " + entry.size());
    return entry;
  }

  @Override
  public void add(final String key, V value) {
    // Built before queuing so that an oversized value throws IllegalArgumentException to the
    // caller instead of failing on the executor thread.
    final JavaHeapEntry entry = toEntry(value);
    executor.submit(new LogOnFailureRunnable(new Runnable() {
      @Override
      public void run() {
        // The check and the put run in the same task on the single thread, so no other write can
        // come between them.
        if(!heap.containsKey(key)) {
          LOG.debug("Adding key " + key + ", size: " + entry.size());
          heap.put(key, entry);
        } else {
          LOG.debug("Not overwriting key " + key);
        }
      }
    }));
  }
  
  @Override
  public void set(final String key, V value) {
    final JavaHeapEntry entry = toEntry(value);
    executor.submit(new LogOnFailureRunnable(new Runnable() {
      @Override
      public void run() {
        LOG.debug("Setting key " + key + ", size: " + entry.size());
        heap.put(key, entry);
      }
    }));
  }
  
  private JavaHeapEntry toEntry(V value) {
    final long expiresTime;
    if(expirationTimeMs == null) {
      // Long.MAX_VALUE can never be below the current time, so such entries are never treated as
      // stale.
      expiresTime = Long.MAX_VALUE;
    } else {
      expiresTime = System.currentTimeMillis() + expirationTimeMs;
    }
    JavaHeapEntry entry = transcoder.toEntry(expiresTime, value);
    if(entry.size() > MAX_ELEMENT_SIZE_IN_BYTES) {
      throw new IllegalArgumentException("Element " + value + " of size " + Format.toSiBytes(entry.size()) + " exceeds the max allowed");
    }
    return entry;
  }
  
  @Override
  public void delete(final String key) {
    executor.execute(new LogOnFailureRunnable(new Runnable() {
      @Override
      public void run() {
        LOG.debug("Removing key " + key);
        heap.remove(key);
      }
    }));
  }
  
  /**
   * Seconds are converted to ms with long arithmetic. Null means no expiry.
   */
  public static <V extends Serializable> SerializingCacheBackend<V> newInstance(Integer expirationTimeSeconds) {
    return new JavaHeapBackend<V>(HIGH_SIZE_IN_BYTES, expirationTimeSeconds == null ? null : expirationTimeSeconds * 1000L);
  }
  
  /**
   * Each test waits on the shared executor with sync before checking state, because writes and
   * deletes only take effect when their tasks have run.
   */
  public static class JavaHeapTest extends SerializingCacheTestCase {
    public void testJavaHeap() {
      with(JavaHeapBackend.newInstance(null));
    }
    
    public void testLRU() throws Exception {
      JavaHeapBackend<String> c = new JavaHeapBackend<String>(20L, null);
      String b = "a";
      // Each one-letter string serializes to 8 bytes, so a limit of 20 holds two entries and a
      // third forces an eviction.
      assertEquals(8, Common.serialize(b).length);
      c.add("1", b);
      c.set("1", b); // for coverage since we need to handle handleRemoved
      sync(executor);
      assertEquals(8L, c.sizeInBytes);

      c.add("2", b);
      sync(executor);
      assertEquals(16L, c.sizeInBytes);

      assertNotNull(c.get("1"));
      
      c.add("3", b);
      sync(executor);
      
      assertNull(c.get("2"));
      assertNotNull(c.get("1"));
      assertNotNull(c.get("3"));
      assertEquals(16L, c.sizeInBytes);
      
      Map<String, String> m = c.getMulti(Arrays.asList("1", "3", "2"));
      assertEquals("Keys: " + m.keySet(), 2, m.size());
      
      c.delete("3");
      sync(executor); // deletion executes asynchronously, so wait 
      assertNull(c.get("3"));
      assertEquals(8L, c.sizeInBytes);

     }
    
    public void testCompression() throws Exception {
      JavaHeapBackend<char[]> c = new JavaHeapBackend<char[]> (HIGH_SIZE_IN_BYTES, null);
      char[] b = new char[32 * 1024];
      Arrays.fill(b, 'a');
      c.add("1", b);
      sync(executor);
      // 32K characters stored in under 500 bytes shows that the transcoder compresses repetitive
      // data.
      assertTrue(c.sizeInBytes < 500);
      assertTrue(Arrays.equals(b, c.get("1")));
    }

    public void testExpires() throws Exception {
      // A 50 ms lifetime with 60 ms sleeps ensures that the entries are stale when they are read
      // back.
      JavaHeapBackend<String> c = new JavaHeapBackend<String>(20L, 50L/*Expiration ms*/);
      c.add("1", "a");
      sync(executor);

      assertEquals(1, c.heap.size());
      assertEquals("a", c.get("1"));
      
      Thread.sleep(60);
      
      // check for stale as we fetch
      assertNull(c.get("1"));
      sync(executor);

      assertEquals(0, c.heap.size());

      // A stale entry in a bulk lookup is a miss, so findMany computes it again.
      c.add("2", "b");
      Thread.sleep(60);
      // getMulti leaves the stale key out, so findMany counts it as missing and computes it again
      // instead of returning the old value.
      assertEquals(Map.of(new Key("2"), "2!"), cache(c).findMany(Arrays.asList(new Key("2")), null));
    }
    
    /** Wait for the executor to run its queue */
    private void sync(ExecutorService executor) throws Exception {
      // An empty task followed by get(): since tasks run in order on one thread, every task queued
      // earlier has finished when this returns.
      executor.submit(new Runnable() {
        @Override
        public void run() {
          // sync
        }
      }).get();
    }
  }
}
