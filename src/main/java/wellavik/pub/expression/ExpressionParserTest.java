/*
 * Tests ExpressionParser on definitions of every field type: evaluation with each comparison true,
 * the list of used fields, and a number too large for its field.
 */
package wellavik.pub.expression;

import common.parse.ParseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import wellavik.pub.expression.FieldDefinition.Type;
import wellavik.pub.spec.DateField;

public class ExpressionParserTest extends TestCase {
    private static final List<FieldDefinition> DEFINITIONS = Arrays.asList(
        new FieldDefinition("member", Type.BOOL), new FieldDefinition("level", Type.INT8),
        new FieldDefinition("visits", Type.INT16), new FieldDefinition("age", Type.INT32),
        new FieldDefinition("points", Type.INT64), new FieldDefinition("name", Type.STRING),
        new FieldDefinition("joined", Type.DATE));

    public void testEvaluatesOverEveryType() {
        Expression e = ExpressionParser.parse("member = true and level > 2 and visits <= 100 and age in {30, 40}"
            + " and points >= 5000000000 and name != 'bob' and joined < '2020-01-01'", DEFINITIONS);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("member", true);
        // Each value has the Java type of its field's width, byte for level and short for visits.
        values.put("level", (byte) 3);
        values.put("visits", (short) 100);
        values.put("age", 30);
        // 5000000000 is above Integer.MAX_VALUE, so this needs the INT64 field and a long value.
        values.put("points", 5000000000L);
        values.put("name", "alice");
        values.put("joined", new DateField("joined").parseValue("2019-12-31"));
        assertTrue(e.evaluate(values));
        // One below the bound makes points >= 5000000000 false, and through the and chain the
        // whole expression false.
        values.put("points", 4999999999L);
        assertFalse(e.evaluate(values));
    }

    public void testUsedFieldsOnceInOrderOfFirstUse() {
        // age is used twice but listed once, before name, which first appears after it.
        assertEquals(Arrays.asList("age", "name"),
            ExpressionParser.parse("age > 3 and (name = 'x' or age < 10)", DEFINITIONS).getUsedFields());
    }

    public void testNumberOutOfRangeForItsField() {
        try {
            // level holds bytes, whose largest value is 127, so 300 must fail during parsing.
            ExpressionParser.parse("level = 300", DEFINITIONS);
            fail();
        } catch (ParseException e) {
            // expected
        }
    }
}
