package wellavik.pub.cond;

import wellavik.pub.spec.Field;

/** What the condition grammar expects at a cursor. */
public class ParserQueryHit {
    public enum Place { FIELD_NAME, FIELD_OPERATOR, FIELD_VALUE, BOOL_OPERATOR }

    public final Place place;
    /** The field whose operator or value is being typed; null otherwise. */
    public final Field<?> field;
    private final boolean replaceToken;

    /**
     * Only the parser makes hits.
     */
    ParserQueryHit(Place place, Field<?> field, boolean replaceToken) {
        this.place = place;
        this.field = field;
        this.replaceToken = replaceToken;
    }

    /** True when the cursor touches a token, which a completion replaces. */
    public boolean shouldReplaceToken() {
        return replaceToken;
    }

    @Override
    public String toString() {
        // E.g. "FIELD_VALUE of age, replacing the token".
        return place + (field != null ? " of " + field.getKey() : "") + (replaceToken ? ", replacing the token" : "");
    }
}
