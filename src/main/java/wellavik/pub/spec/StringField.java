/*
 * A field whose text is its value; parseValue returns it unchanged.
 */
package wellavik.pub.spec;

public class StringField extends AbstractField<String> {
    public StringField(String key) {
        super(key, String.class);
    }

    @Override
    public String parseValue(String valueStr) {
        return valueStr;
    }
}
