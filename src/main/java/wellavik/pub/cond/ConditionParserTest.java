/*
 * Parses conditions over three fields found by key and evaluates them against a context that reads
 * a map each test fills, covering precedence, every operator, missing values and rejected input.
 */
package wellavik.pub.cond;

import common.parse.ParseException;
import common.xml.XContext;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import junit.framework.TestCase;
import wellavik.pub.ctx.Box;
import wellavik.pub.ctx.Context;
import wellavik.pub.spec.DateField;
import wellavik.pub.spec.Field;
import wellavik.pub.spec.IntField;
import wellavik.pub.spec.StringField;

public class ConditionParserTest extends TestCase {
    private static final Map<String, Field<?>> FIELDS = Map.of(
        "age", new IntField("age"), "born", new DateField("born"), "name", new StringField("name"));
    private static final XContext X_CONTEXT = new XContext.XContextBase() {
        @Override public String getKey(Object o, Class<?> type) { return ((Field<?>) o).getKey(); }
        // An unknown key gives null, which the parser reports as an unknown field.
        @Override public Object getObject(String key, Class<?> type) { return FIELDS.get(key); }
    };

    /**
     * JUnit 3 makes a new instance for each test method, so each test starts with an empty map.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Context ctx = new Context() {
        @Override public Field<?> getField(String key) { return null; }
        @Override public Object runScript(String src) { return null; }
        @Override public boolean matchesRegex(Pattern regex) { return false; }
        @SuppressWarnings("unchecked")
        @Override public <X> Box<X> getBox(Stored<X> f) {
            // The box reads the map only when asked; a missing key gives the default, which the
            // fields pass as null.
            return defaultVal -> values.containsKey(f.getKey()) ? (X) values.get(f.getKey()) : defaultVal;
        }
    };

    private boolean eval(String text) {
        return ConditionParser.parse(text, X_CONTEXT).trueFor(ctx);
    }

    public void testAndBindsTighterThanOrAndParenthesesGroup() {
        values.put("age", 30);
        // Parses as (age = 1 and age = 2) or age = 30, so true for age 30.
        assertTrue(eval("age = 1 and age = 2 or age = 30"));
        assertTrue(eval("age = 30 or age = 1 and age = 2"));
        // The parentheses make the or one operand, so false and true gives false.
        assertFalse(eval("age = 1 and (age = 2 or age = 30)"));
    }

    public void testOperatorsOnIntAndDateFields() {
        values.put("age", 30);
        values.put("born", new DateField("born").parseValue("2000-06-15"));
        for (String s : new String[] { "age = 30", "age != 31", "age < 31", "age <= 30", "age > 29", "age >= 30",
                "born = '2000-06-15'", "born != '2000-06-16'", "born < '2000-06-16'", "born <= '2000-06-15'",
                "born > '2000-06-14'", "born >= '2000-06-15'", "age in {1, 30}" })
            assertTrue(s, eval(s));
        for (String s : new String[] { "age = 31", "age != 30", "age < 30", "age <= 29", "age > 30", "age >= 31",
                "born = '2000-06-16'", "born != '2000-06-15'", "born < '2000-06-15'", "born <= '2000-06-14'",
                "born > '2000-06-15'", "born >= '2000-06-16'", "age in {1, 2}" })
            assertFalse(s, eval(s));
    }

    public void testFieldWithNoValue() {
        // With no value set, each field reads as null: ordered comparisons return false before
        // comparing, and = and in compare against null.
        assertFalse(eval("age < 5 or age >= 5 or age = 5 or age in {5}"));
        assertTrue(eval("age != 5"));
    }

    public void testParseExceptions() {
        // In order: a character the tokenizer rejects, an unterminated string, a word the int
        // field cannot parse, a date the strict format rejects, and two inputs ending where a
        // value or a closing parenthesis is expected.
        for (String s : new String[] { "age = @", "name = 'bob", "age = abc", "born = '2000-13-45'", "age =", "(age = 1" }) {
            try {
                ConditionParser.parse(s, X_CONTEXT);
                fail(s);
            } catch (ParseException e) {
                // expected
            }
        }
    }
}
