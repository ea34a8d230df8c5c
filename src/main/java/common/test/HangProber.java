package common.test;

import common.Common;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringEscapeUtils;

/** A class to work out where your program is getting stuck without using a
 * debugger. Enable tracing for particular threads using {@link #on()} and
 * {@link #off()} and then run a daemon thread using the static it field. It
 * will keep track of stack traces. Finally either call dump to get the
 * detailed info on call paths, or start the program through {@link #main}
 * and read /tmp/probe.htm on exit. */
public class HangProber implements Runnable {
	/** Time between stack trace samples. */
	public static int DELAY = 20;
	/** Shared instance. */
	final public static HangProber it = new HangProber();

	/** Enable tracing of this thread. */
	public static void on() {
		it.ths.add(Thread.currentThread());
	}
	/** Disable tracing of this thread. */
	public static void off() {
		it.ths.remove(Thread.currentThread());
	}

	private HangProber() {
	}

	/** Threads to trace. */
	private Set<Thread> ths = Collections.synchronizedSet(new HashSet<Thread>());
	/** Stack traces for various things. */
	StackTree up = new StackTree(null);
	/** Stack trace reversed. */
	StackTree down = new StackTree(null);
	/** Used during sampling so we can count how many samples have ended at
	 * each line of code (a line representation of the up tree). */
	StackTree points = new StackTree(null);
	/** {@link #up} for crashes. */
	StackTree crashUp = new StackTree(null);
	/** {@link #down} for crashes. */
	StackTree crashDown = new StackTree(null);
	/** Thread running the {@link #run} method. */
	Thread t;

	/** Main body, run in a background daemon thread. */
	@Override
	public void run() {
		try {
			// With the default delay of 20 ms this gives 15000 samples, so sampling stops after
			// about 300 seconds (five minutes).
			int i = 300000 / DELAY;
			while (i-- > 0) {
				try {
					Thread.sleep(DELAY);
				} catch (InterruptedException e) {
					// Nothing here interrupts the sampler, so an interrupt is treated as a logic
					// error and ends sampling through the finally block.
					throw new AssertionError();
				}
				sample();
			}
		} finally {
			// Cleared on every exit, including an error thrown while sampling, so t is non-null
			// only while a sampling loop is running.
			t = null;
		}
	}
	/** Do an individual sample of every traced thread. */
	public void sample() {
		// Copying to an array first lets threads call on() or off() while a sample is taken
		// without breaking iteration over the synchronized set.
		for (Thread t : it.ths.toArray(new Thread[0])) {
			StackTraceElement[] st = t.getStackTrace();
			up.mangle(st, 0);
			// The same array is reversed in place, so up must be updated before the reversal and
			// down after it.
			Collections.reverse(Arrays.asList(st));
			down.mangle(st, 0);
			points.count++;
			for (StackTraceElement ste : st) {
				// This relies on mangle having already created a child of points for every frame
				// form; otherwise get would return null.
				points.children.get(StackTree.form(ste)).count++;
			}
		}
	}
	/** Show all three groupings of {@link #up}/{@link #down}, {@link #points}
	 * and {@link #crashUp}/{@link #crashDown}.
	 * @param ps output channel
	 */
	public void dump(PrintWriter ps) {
		// The toggle script and the opening pre tag must come before any tree output, which
		// presumably calls toggle and relies on preformatted layout.
		ps.println("<script>function toggle(x) { var a = document.getElementById(x);a.style.display=(a.style.display=='block'?'none':'block');}</script><pre>");
		up.dump(ps, "");
		ps.println("<h2>top down</h2>");
		down.dump(ps, "");
		ps.println("<h2>totals</h2>");
		points.dump(ps, "");
		ps.println("<h2>crash up</h2>");
		crashUp.dump(ps, "");
		ps.println("<h2>crash down</h2>");
		crashDown.dump(ps, "");
		ps.println("</pre>");
	}
	/** Records the stack trace of a throwable, with its message as the
	 * innermost frame.
	 * @param t the throwable to record
	 */
	static public void crashed(Throwable t) {
		String s = t.getMessage();
		// A placeholder is used so that a throwable with no message still gets a named innermost
		// frame.
		if (s == null) s = "(null mesage)";
		// The synthetic frame goes first so that it sits at the top of the up tree and at the leaf
		// of the down tree after reversal.
		StackTraceElement[] ast = Common.joinArray(
			new StackTraceElement[][] {
				new StackTraceElement[] {
					new StackTraceElement(t.getClass().getName(), s, "message", 0)
				},
				t.getStackTrace()
			});
		it.crashUp.mangle(ast, 0);
		Collections.reverse(Arrays.asList(ast));
		it.crashDown.mangle(ast, 0);
	}
	/** Convenience pattern to start a hang prober inside an existing main
	 * program.
	 * @param args passed through to Common.chainMain
	 * @throws Throwable
	 */
	static public void main(String[] args) throws Throwable {
		// The shared instance, written to the file on exit; it samples the threads that the chained
		// program marks with on() and off(), and holds the crashes it records with crashed().
		Thread t = new Thread(it);
		// As a daemon thread the sampler never keeps the JVM alive once the chained main program
		// has finished.
		t.setDaemon(true);
		t.start();
		Runtime.getRuntime().addShutdownHook(new Thread(
			new Runnable() {
				@Override
				public void run() {
					try {
						// Output goes to a fixed path and overwrites it; if the file cannot be
						// opened, only the stack trace is printed and no dump is written.
						PrintWriter pw = Common.asPrintWriterUTF8(new FileOutputStream(
							"/tmp/probe.htm"));
						it.dump(pw);
						pw.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		));
		Common.chainMain(args, 0);
	}
	/** A tree of call paths: each node counts the samples that passed
	 * through its line of code. An inner class, so that {@link #mangle} keeps
	 * the {@link #points} of the prober it belongs to in step. */
	class StackTree {
		/** Gives each dumped node an id for toggle. */
		private static int ids;
		/** The line of code of this node; null at the root. */
		final String form;
		/** Samples that passed through this node. */
		int count;
		/** Children by {@link #form(StackTraceElement)}. */
		final Map<String, StackTree> children = new ConcurrentHashMap<String, StackTree>();

		StackTree(String form) {
			this.form = form;
		}
		/** The string that names one line of code, as class.method(File.java:12). */
		static String form(StackTraceElement ste) {
			// A copy without class loader and module, which toString would name.
			return new StackTraceElement(ste.getClassName(), ste.getMethodName(),
				ste.getFileName(), ste.getLineNumber()).toString();
		}
		/** Count one path through this node, frames[i] on being its child.
		 * @param frames the path
		 * @param i index of the frame of this node's child
		 */
		void mangle(StackTraceElement[] frames, int i) {
			count++;
			if (i == frames.length) return;
			String f = form(frames[i]);
			points.children.computeIfAbsent(f, StackTree::new);
			children.computeIfAbsent(f, StackTree::new).mangle(frames, i + 1);
		}
		/** Write the children as HTML lines, largest count first, each with
		 * its own children hidden below it until a click on the line.
		 * @param pw output channel
		 * @param indent prefix of each line
		 */
		void dump(PrintWriter pw, String indent) {
			List<StackTree> kids = new ArrayList<StackTree>(children.values());
			kids.sort((a, b) -> b.count - a.count);
			for (StackTree k : kids) {
				String id = "st" + ids++;
				pw.println(indent + "<a onclick=\"toggle('" + id + "')\">" + k.count + " "
					+ StringEscapeUtils.escapeHtml(k.form) + "</a><div id=\"" + id
					+ "\" style=\"display:none\">");
				k.dump(pw, indent + "  ");
				pw.print("</div>");
			}
		}
	}
}
