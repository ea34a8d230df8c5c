package common;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** A SimpleDateFormat pattern in which each unquoted @ prints the quarter (1 to 4) of the date. */
public class QuarterDateFormat extends DateFormat {
  /** One format per quarter, with the quarter's digit, a literal, in place of each unquoted @. */
  private final SimpleDateFormat[] quarters = new SimpleDateFormat[4];

  public QuarterDateFormat(String pattern) {
    for(int q = 0; q < 4; q++) {
      StringBuilder sb = new StringBuilder();
      boolean quoted = false;
      for(char c : pattern.toCharArray()) {
        // An escaped quote ('') toggles twice, which leaves the quoting state unchanged.
        if(c == '\'') quoted = !quoted;
        // A digit is not a pattern letter, so '1' + q prints as itself, for '1' to '4'.
        sb.append(c == '@' && !quoted ? (char) ('1' + q) : c);
      }
      quarters[q] = new SimpleDateFormat(sb.toString());
    }
    // DateFormat's calendar and numberFormat fields start null, and format reads the calendar.
    setCalendar(Calendar.getInstance());
    setNumberFormat(NumberFormat.getIntegerInstance());
  }

  @Override
  public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
    calendar.setTime(date);
    // Months run 0 to 11, so dividing by 3 gives indexes 0 to 3. August (7) gives 2, which is the
    // third quarter.
    return quarters[calendar.get(Calendar.MONTH) / 3].format(date, toAppendTo, fieldPosition);
  }

  @Override
  public Date parse(String source, ParsePosition pos) {
    throw new UnsupportedOperationException("QuarterDateFormat only formats");
  }
}
