/*
 * Builds an Expression from a condition string and a list of field definitions. Each definition
 * becomes a typed Field under its name, and XContextAdapter lets ConditionParser turn names in the
 * text into those Field objects. The parsed Condition is wrapped in an anonymous Expression. Its
 * evaluate call stores the given map, then runs the condition against a Context whose boxes read
 * values from that map by field key. NumField gives the byte, short and long fields shared
 * parsing, formatting and key-based identity.
 */
package wellavik.pub.expression;

import com.google.common.collect.Maps;

import common.parse.ParseException;
import common.xml.XContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

import wellavik.pub.cond.Condition;
import wellavik.pub.cond.ConditionParser;
import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.spec.AbstractField;
import wellavik.pub.spec.BoolField;
import wellavik.pub.spec.DateField;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

public class ExpressionParser {

    public static class ByteField extends NumField<Byte> {
        public ByteField(String id) { super(id, Byte.class); }
        @Override protected Byte parseNumber(String numStr) { return Byte.valueOf(numStr); }
    }
    public static class ShortField extends NumField<Short> {
        public ShortField(String id) { super(id, Short.class); }
        @Override protected Short parseNumber(String numStr) { return Short.valueOf(numStr); }
    }
    public static class LongField extends NumField<Long> {
        public LongField(String id) { super(id, Long.class); }
        @Override protected Long parseNumber(String numStr) { return Long.valueOf(numStr); }
    }
    
    /**
     * Identity depends on the concrete class and id together. ByteField("a") and LongField("a")
     * are therefore unequal, though both hash by id alone.
     */
    abstract static class NumField<X extends Number> extends AbstractField<X> {
        private final String id;
        private final Class<X> numType;
        public NumField(String id, Class<X> numType) { this.id = id; this.numType = numType; }

        /**
         * Reads this field's box from the context, with null as the default when no value is
         * there.
         */
        @Override public X valueIn(Context x) {
            return x.getBox(this).getOr(null);
        }

        /**
         * Null becomes the empty string; any other value uses its decimal text, so 42L gives "42".
         */
        @Override public String unparseValue(X value) {
            return value == null ? "" : String.valueOf(value);
        }

        @Override
        public Class<X> getFieldType() {
            return numType;
        }

        @Override
        public String getKey() {
            return id;
        }
        
        /**
         * Blank text, whether empty or only whitespace, yields null rather than an error. Text
         * that parseNumber rejects, such as "x", or "300" for a ByteField, becomes a
         * ParseException.
         */
        @Override
        public X parseValue(String valueStr) {
            if (StringUtils.isBlank(valueStr))
                return null;
            try { return parseNumber(valueStr);
            } catch (NumberFormatException e) {
                throw new ParseException("invalid integer value " + valueStr);
            }
        }
        /** Subclasses override this to return the appropriate parse result type. */
        protected abstract X parseNumber(String numStr);
        
        @Override
        public boolean equals(Object o) {
            return getClass().equals(o.getClass()) && ((NumField<?>) o).id.equals(this.id);
        }
        
        @Override
        public int hashCode() {
            return id.hashCode();
        }
        
        @Override
        public String toString() {
            return getKey() + "(" + getClass().getSimpleName() + ")";
        }
    }

    /**
     * Chooses the Field class from the definition's type, with INT32 mapped to the shared
     * IntField. Any type without a case raises IllegalArgumentException and aborts parse.
     */
    private static Field<?>
    toField(FieldDefinition fd) {
        switch (fd.getType()) {
        case BOOL:      return new BoolField(fd.getName());
        case INT8:      return new ByteField(fd.getName());
        case INT16:     return new ShortField(fd.getName());
        case INT32:     return new IntField(fd.getName());
        case INT64:     return new LongField(fd.getName());
        case STRING:    return new StringField(fd.getName());
        case DATE:      return new DateField(fd.getName());
        default: throw new IllegalArgumentException(
                "Field type " + fd.getType() + " not supported yet, for field " + fd.getName());
        }
    }
    
    public static Expression
    parse(String exprStr, List<FieldDefinition> fieldDefinitions) throws ParseException {
        // Keyed by definition name; if two definitions share a name, the later one replaces the
        // earlier.
        Map<String, Field<?>> fields = Maps.newHashMap();
        for (FieldDefinition fd : fieldDefinitions)
            fields.put(fd.getName(), toField(fd));
        XContext xCtx = new XContextAdapter(fields);
        // Field lookups during parsing go through the adapter, and ParseException from bad syntax
        // propagates to the caller.
        Condition cond = ConditionParser.parse(exprStr, xCtx);
        return new Expression() {
            // Holds the map from the latest evaluate call. Boxes read it at lookup time, not when
            // they are created.
            Map<String, ?> values;
            // Supports only box lookups: no fields by key, scripts give null, and regex matches
            // always fail.
            private final Context valuesCtx = new Context() {
                @Override public Field<?> getField(String key) { return null; }
                @Override public Object runScript(String src) { return null; }
                @Override public boolean matchesRegex(Pattern regex) { return false; }
                @Override public <X> Box<X> getBox(Stored<X> f) {
                    return new Box<X>() {
                        @SuppressWarnings("unchecked")
                        @Override public X getOr(X defaultVal) {
                            // The unchecked cast trusts the map to hold the field's type. A
                            // missing key or a null value returns defaultVal, so values {"foo":42}
                            // give 42 for key foo.
                            X val = (X) values.get(f.getKey());
                            return val != null ? val : defaultVal;
                        }
                    };
                }
            };
            
            @Override
            public boolean evaluate(Map<String, Object> values) {
                // Must be assigned before trueFor, because every box read inside the condition
                // goes through this field.
                this.values = values;
                return cond.trueFor(valuesCtx);
            }

            @Override
            public List<String> getUsedFields() {
                // Each name once, in the order of first use.
                Set<String> names = new LinkedHashSet<String>();
                for (Field<?> f : cond.getFields())
                    names.add(f.getKey());
                return new ArrayList<String>(names);
            }
        };
    }
    
    /**
     * Converts between Field objects and their keys for the parser; only Field is asserted as the
     * type. With assertions off, an unknown key yields null from the map.
     */
    static class XContextAdapter extends XContext.XContextBase {
        private final Map<String, Field<?>> fields;
        XContextAdapter(Map<String, Field<?>> fields) { this.fields = fields; }
        
        @Override public String getKey(Object o, Class<?> type) throws SAXException {
            assert type == Field.class;
            return ((Field<?>) o).getKey();
        }

        @Override public Object getObject(String key, Class<?> type) throws SAXException {
            assert type == Field.class;
            assert fields.containsKey(key);
            return fields.get(key);
        }
        
    }
}
