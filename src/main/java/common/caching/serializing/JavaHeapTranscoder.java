/*
 * Converts cache values to entries and back. toEntry serializes the value, deflates the bytes and
 * keeps whichever form the halving rule picks, recording that choice in the entry so fromEntry
 * knows whether to inflate before deserializing.
 */
package common.caching.serializing;

import common.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import tiny.Rethrow;

/**
 * Turns values into {@link JavaHeapBackend.JavaHeapEntry entries} holding their Java serialization,
 * compressed when that at least halves its size, and back.
 */
class JavaHeapTranscoder {
  /**
   * Only fromEntry reads bytes and compressed; the flag has to match how the bytes were stored.
   */
  private static class Entry implements JavaHeapBackend.JavaHeapEntry {
    private final long expiresTime;
    private final byte[] bytes;
    private final boolean compressed;

    Entry(long expiresTime, byte[] bytes, boolean compressed) {
      this.expiresTime = expiresTime;
      this.bytes = bytes;
      this.compressed = compressed;
    }

    @Override
    public int size() {
      // The stored length, so a compressed entry reports its deflated size.
      return bytes.length;
    }

    @Override
    public long expiresTime() {
      return expiresTime;
    }
  }

  public JavaHeapBackend.JavaHeapEntry toEntry(long expiresTime, Object value) {
    byte[] bytes = Common.serialize(value);
    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    // Try-with-resources closes the stream before deflated.size() is read; closing finishes the
    // deflate data, so the size counts all of it.
    try(DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
      out.write(bytes);
    } catch(IOException e) {
      throw Rethrow.rethrowWithComment(e, "Could not compress " + value);
    }
    // Example: 1000 serialized bytes are kept deflated at 500 or fewer, and raw at 501.
    if(deflated.size() * 2 <= bytes.length) {
      return new Entry(expiresTime, deflated.toByteArray(), true);
    }
    return new Entry(expiresTime, bytes, false);
  }

  public Object fromEntry(JavaHeapBackend.JavaHeapEntry entry) {
    // The cast throws ClassCastException for an entry this class did not make.
    Entry e = (Entry) entry;
    InputStream in = new ByteArrayInputStream(e.bytes);
    if(e.compressed) in = new InflaterInputStream(in);
    try(ObjectInputStream objects = new ObjectInputStream(in)) {
      return objects.readObject();
    } catch(IOException | ClassNotFoundException ex) {
      throw Rethrow.rethrowWithComment(ex, "Could not read a cache entry");
    }
  }
}
