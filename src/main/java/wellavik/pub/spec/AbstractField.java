package wellavik.pub.spec;

import wellavik.pub.ctx.Context;

/** What the fields share: a key and a type, the value read from the context's box. */
public abstract class AbstractField<X> implements Field<X> {
    private final String key;
    private final Class<X> fieldType;

    /** For fields that keep their own key and type. */
    protected AbstractField() {
        // Key and type stay null, so such fields must override getKey and getFieldType; equals and
        // hashCode call getKey.
        this(null, null);
    }

    protected AbstractField(String key, Class<X> fieldType) {
        this.key = key;
        this.fieldType = fieldType;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Class<X> getFieldType() {
        return fieldType;
    }

    @Override
    public X valueIn(Context ctx) {
        // A missing value gives null.
        return ctx.getBox(this).getOr(null);
    }

    @Override
    public String unparseValue(X value) {
        return value == null ? "" : String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        // Fields of different classes differ even with the same key, e.g. IntField and StringField
        // "age".
        return o != null && getClass().equals(o.getClass()) && getKey().equals(((Field<?>) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey() + "(" + getClass().getSimpleName() + ")";
    }
}
