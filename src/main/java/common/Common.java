package common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Common {
  /** A log named after the calling class. */
  public static Log getLog() {
    // RETAIN_CLASS_REFERENCE is required for getCallerClass, which otherwise throws
    // UnsupportedOperationException. The result is the class whose code called getLog.
    return LogFactory.getLog(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
  }

  /**
   * Truncates toward zero, so 1,999,999 ns gives 1 ms.
   */
  public static long nanoToMs(long nanos) {
    return TimeUnit.NANOSECONDS.toMillis(nanos);
  }

  /** The Java serialization of o. */
  public static byte[] serialize(Object o) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream flushes its buffer, so the bytes are read only after the try block.
    try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  /** The arrays one after another in a new array. */
  @SuppressWarnings("unchecked")
  public static <T> T[] joinArray(T[][] arrays) {
    int n = 0;
    for(T[] a : arrays) n += a.length;
    // The element class comes from the runtime type of the outer array, not from the elements. For
    // example, a String[][] gives a String[]. A null inner array throws NullPointerException at
    // the count.
    T[] joined = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), n);
    n = 0;
    for(T[] a : arrays) {
      System.arraycopy(a, 0, joined, n, a.length);
      n += a.length;
    }
    return joined;
  }

  /**
   * The writer does not flush on println, so output appears only on flush or close.
   */
  public static PrintWriter asPrintWriterUTF8(OutputStream out) {
    return new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
  }

  /** Runs the static main of the class named args[i] with the arguments after it. */
  public static void chainMain(String[] args, int i) throws Throwable {
    try {
      // The cast passes the copy as main's single argument instead of spreading it as varargs.
      // With i = args.length - 1, main gets an empty array.
      Class.forName(args[i]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, i + 1, args.length));
    } catch(InvocationTargetException e) {
      // Unwraps the reflection wrapper so the callee's own exception propagates.
      throw e.getCause();
    }
  }

  /** The caller of the method that calls this, as class.method(file:line). */
  public static String myCaller() {
    // Frame 0 is myCaller, frame 1 is the method calling it, and frame 2 is that method's caller.
    // The file name may be null and the line negative when unknown.
    StackTraceElement ste = new Throwable().getStackTrace()[2];
    return ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
  }

  /** Sleeps; false when interrupted, with the thread's interrupt flag kept. */
  public static boolean sleepQuietly(long amount, TimeUnit unit) {
    try {
      unit.sleep(amount);
      return true;
    } catch(InterruptedException e) {
      // Catching InterruptedException clears the flag, so it is set again here.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /** The resource next to c, as UTF-8 text. */
  public static String readResourceToString(Class<?> c, String name) {
    // A name without a leading '/' resolves in c's package. A missing resource gives a null
    // stream, which throws NullPointerException here, not UncheckedIOException.
    try(InputStream in = c.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
