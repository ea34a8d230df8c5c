package wellavik.pub.expression;

/** The name and type of a field that expressions may use. */
public class FieldDefinition {
    /**
     * The kinds of value a field may hold; the tests hold INT8 to INT64 as byte, short, int and
     * long.
     */
    public enum Type { BOOL, INT8, INT16, INT32, INT64, STRING, DATE }

    private final String name;
    private final Type type;

    public FieldDefinition(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
