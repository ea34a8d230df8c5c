package wellavik.pub.spec;

import wellavik.pub.ctx.Context;

/** A typed value stored in a context, with its text form. */
public interface Field<X> extends Context.Stored<X> {
    /** The field's value in the context, or null when it has none. */
    X valueIn(Context ctx);

    /** @throws common.parse.ParseException when the text is no value of this field */
    X parseValue(String valueStr);

    /**
     * The text form of a value; AbstractField gives "" for null.
     */
    String unparseValue(X value);

    Class<X> getFieldType();
}
