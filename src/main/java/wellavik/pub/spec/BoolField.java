/*
 * A field holding a Boolean whose text is exactly true or false.
 */
package wellavik.pub.spec;

import common.parse.ParseException;

public class BoolField extends AbstractField<Boolean> {
    public BoolField(String key) {
        super(key, Boolean.class);
    }

    @Override
    public Boolean parseValue(String valueStr) {
        // Checked first, since Boolean.valueOf reads any other text as false.
        if (valueStr.equals("true") || valueStr.equals("false"))
            return Boolean.valueOf(valueStr);
        throw new ParseException("invalid boolean value " + valueStr);
    }
}
