package common.test;

import common.Common;

import org.joda.time.Duration;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

import tiny.Compare;

/** Repeats a loop body until it calls {@link #stop()} or a time limit passes,
 * sleeping between iterations. Unless {@link #noRequired()} was called,
 * running out of time throws an AssertionError. See also {@link Check} for
 * condition checking.
 * <p>
 *
Here is an example of how to wait for something for up to 25 seconds,
checking once a second:<pre>
for (Poll p : Poll.loop(1000, 25*1000)) {
  p.stopIf(isLoaded());
}
</pre> */
public class
Poll
implements Iterable<Poll>, Iterator<Poll>
{
	private final static Log LOG = Common.getLog();
	/** Time to sleep at least between spins. */
	private final long step;
	/** Time to stop even if we haven't finished. */
	private final long end;
	/** Start time. */
	private final long start;
	/** Set once the loop should end. */
	private boolean stop = false;
	/** If true, timing out throws an AssertionError; otherwise the loop
	 * just ends. {@link #noRequired()} removes this restriction. */
	private boolean required = true;
	/** Are we on the first iteration? */
	private boolean first = true;
	/** Value reported in the time-out message, if any. */
	private Object previous;
	/** Last message logged by {@link #notice}. */
	private String asBefore;

	/** Create a new instance given times in a particular unit. */
	private Poll(long step, long total, TimeUnit unit) {
		// A step longer than the total could never allow a second check, so this fails at
		// construction rather than polling; equal values are still accepted.
		if (step > total) throw new IllegalStateException("Poll timed out");
		start = System.nanoTime();
		// Times are kept in nanoseconds whatever the input unit, so loop(1000, 25000) gives a 1e9
		// step and ends 2.5e10 ns after start.
		this.step = unit.toNanos(step);
		// The deadline is fixed here, not when iteration begins, so time between loop() and the
		// first hasNext() counts against the total.
		this.end = start + unit.toNanos(total);
	}

	/** Create a Poll which checks step every interval milliseconds, which
	 * wait total time to time out.
	 * @param step
	 * @param total
	 * @return an object you can do stopUnless things to, or an iterator if
	 * you prefer
	 */
	public static Poll loop(long step, long total) {
		LOG.debug("Polling in " + Common.myCaller());
		return new Poll(step, total, TimeUnit.MILLISECONDS);
	}
	/** Create a Poll from durations for the step and the total time.
	 * @param step time between iterations
	 * @param total time until time-out
	 * @return the new Poll
	 */
	public static Poll loop(Duration step, Duration total) {
		// Durations are always read in milliseconds, so any finer precision is dropped.
		return loop(step.getMillis(), total.getMillis(), TimeUnit.MILLISECONDS);
	}
	/** Create a generic Poll.
	 * @param step time between iterations
	 * @param total time until time-out
	 * @param unit The unit to interpret step and total values as.
	 * @return the new Poll
	 */
	public static Poll loop(long step, long total, TimeUnit unit) {
		LOG.debug("Polling in " + Common.myCaller());
		return new Poll(step, total, unit);
	}
	/** Remove the default requirement that not finishing is an absolute logical
	 * failure.
	 * @return chainable
	 */
	public Poll noRequired() {
		required = false;
		return this;
	}
	/** Stop this Poll if the condition holds.
	 * @param b the condition
	 */
	public void stopIf(boolean b) {
		if (b) stop();
	}
	/** Same as {@link #stopIf(boolean)} but the check is backwards. */
	public void stopUnless(boolean b) {
		if (!b) stop();
	}
	/** Write found message and check if we've got what we wanted yet (and call
	 * stop if this now the case). If you need to do logging every now and then
	 * and the result you're waiting for is simple then this is a convenient
	 * method.
	 * @param <X> parameter type (ie of value)
	 * @param wanted We're waiting for things to equal this
	 * @param now The answer to compare against
	 */
	public <X> void stopIfEq(X wanted, X now) {
		notice("Waiting for " + wanted + ", got " + now);
		previous = now;
		stopIf(Compare.equals(wanted, now));
	}
	/** Used to signal the checker that this is the final iteration. */
	public void stop() {
		stop = true;
		LOG.debug("Poll succeeded in " + (System.nanoTime() - start) * 1e-9
			+ " secs");
	}
	@Override
	public Iterator<Poll> iterator() {
		// The Poll is its own iterator, so each instance can be iterated only once.
		return this;
	}
	@Override
	public boolean hasNext() {
		// Checked before the deadline, so a stop() in the last iteration ends the loop normally
		// even if time has also run out.
		if (stop) return false;
		if (System.nanoTime() >= end) {
			if (required) {
				// previous holds the last value given to stopIfEq.
				if (previous != null) {
					throw new AssertionError("Poll timed out (value now: "
						+ previous + ")");
				}
				throw new AssertionError("Poll timed out");
			}
			return false;
		}
		return true;
	}
	@Override
	public Poll next() {
		// The first iteration runs immediately; every later one sleeps for step first, and if the
		// sleep is interrupted the loop stops after that body.
		if (first) first = false;
		else if (!Common.sleepQuietly(step, TimeUnit.NANOSECONDS)) stop = true;
		return this;
	}
	@Override
	public void remove() {
		// Removal makes no sense for a polling loop, so it always throws.
		throw new AbstractMethodError("Poll.remove");
	}
	/** Log a message unless it is the same as the previous one.
	 *
	 * @param s the message
	 */
	public void notice(String s) {
		// Identical consecutive messages are suppressed so that a long wait does not flood the
		// log; s must not be null.
		if (s.equals(asBefore)) return;
		asBefore = s;
		LOG.info(s);
	}
}
