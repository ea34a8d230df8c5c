package wellavik.pub.ctx;

import java.util.regex.Pattern;

import wellavik.pub.spec.Field;

/** Where conditions find the values of fields. */
public interface Context {
    /** Something stored in a context under a key. */
    interface Stored<X> {
        /**
         * AbstractField passes itself to getBox, so a field's key names its value.
         */
        String getKey();
    }

    Field<?> getField(String key);

    Object runScript(String src);

    boolean matchesRegex(Pattern regex);

    <X> Box<X> getBox(Stored<X> f);
}
