package wellavik.pub.cond;

import common.xml.XContext;

import java.util.List;

import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.StringField;

/** A parsed condition over fields. */
public interface Condition {
    /** Takes any field name, as a {@link StringField}, for checking syntax alone. */
    XContext SYNTAX_ONLY = new XContext.XContextBase() {
        @Override public String getKey(Object o, Class<?> type) {
            // Keys are read back from fields, whatever type is asked for.
            return ((Field<?>) o).getKey();
        }

        @Override public Object getObject(String key, Class<?> type) {
            // Any name is known and every value stays text, so only the grammar is checked.
            return new StringField(key);
        }
    };

    boolean trueFor(Context ctx);

    /** The fields that the condition reads, in order of use, a field as often as it is used. */
    List<Field<?>> getFields();
}
