/*
 * Walks a calendar through 1970 from the first of each month, plus the last day of March, June,
 * September and December, so every quarter boundary is formatted.
 */
package common.test;

import common.QuarterDateFormat;

import java.text.DateFormat;
import java.util.Calendar;

import junit.framework.TestCase;

/** Checks that the quarter placeholder of QuarterDateFormat is filled in for
each month of a year. */
public class QuarterDateFormatTest extends TestCase {
	public void testFormat() throws Exception {
		// Both @ marks, the bare one and the one after the quoted Q, must become the quarter
		// number, as in "1970-04-01 2 Q2".
		DateFormat df = new QuarterDateFormat("yyyy-MM-dd @ 'Q'@");
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, so this is January; the time of day keeps its current value,
		// which the pattern never prints.
		c.set(1970, 0, 1);
		assertEquals("1970-01-01 1 Q1", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-02-01 1 Q1", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-03-01 1 Q1", df.format(c.getTime()));
		// The last day of each quarter's final month checks that the quarter changes only with the
		// month.
		c.set(Calendar.DATE, 31);
		assertEquals("1970-03-31 1 Q1", df.format(c.getTime()));
		// Resetting to day 1 before adding a month keeps the next date on the 1st, since adding a
		// month to March 31 would clamp to April 30.
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-04-01 2 Q2", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-05-01 2 Q2", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-06-01 2 Q2", df.format(c.getTime()));
		c.set(Calendar.DATE, 30);
		assertEquals("1970-06-30 2 Q2", df.format(c.getTime()));
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-07-01 3 Q3", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-08-01 3 Q3", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-09-01 3 Q3", df.format(c.getTime()));
		c.set(Calendar.DATE, 30);
		assertEquals("1970-09-30 3 Q3", df.format(c.getTime()));
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-10-01 4 Q4", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-11-01 4 Q4", df.format(c.getTime()));
		c.add(Calendar.MONTH, 1);
		assertEquals("1970-12-01 4 Q4", df.format(c.getTime()));
		c.set(Calendar.DATE, 31);
		assertEquals("1970-12-31 4 Q4", df.format(c.getTime()));
	}
}
