/*
 * Reads and writes dates as yyyy-MM-dd with a strict format, turning a failed parse into the
 * unchecked ParseException the fields use.
 */
package wellavik.pub.spec;

import common.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A date, written yyyy-MM-dd. */
public class DateField extends AbstractField<Date> {
    public DateField(String key) {
        super(key, Date.class);
    }

    /** A new format each time, since SimpleDateFormat is not thread-safe. */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Strict, so a part out of range, such as month 13, fails instead of rolling into the next
        // year.
        format.setLenient(false);
        return format;
    }

    @Override
    public Date parseValue(String valueStr) {
        try {
            return format().parse(valueStr);
        } catch (java.text.ParseException e) {
            throw new ParseException("invalid date value " + valueStr);
        }
    }

    @Override
    public String unparseValue(Date value) {
        // Null prints as the empty string, as in AbstractField.
        return value == null ? "" : format().format(value);
    }
}
