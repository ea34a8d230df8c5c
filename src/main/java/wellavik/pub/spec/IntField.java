/*
 * A field holding an Integer, parsed with Integer.valueOf.
 */
package wellavik.pub.spec;

import common.parse.ParseException;

public class IntField extends AbstractField<Integer> {
    public IntField(String key) {
        super(key, Integer.class);
    }

    @Override
    public Integer parseValue(String valueStr) {
        try {
            // Text that is not a whole number or lies outside the int range throws
            // NumberFormatException, reported as a ParseException.
            return Integer.valueOf(valueStr);
        } catch (NumberFormatException e) {
            throw new ParseException("invalid integer value " + valueStr);
        }
    }
}
