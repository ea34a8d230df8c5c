/*
 * Parses the expression in the first argument against four field definitions, evaluates it on a
 * fixed map keyed by the same names, and prints the result and the fields it used, or prints the
 * parse error and exits.
 */
package wellavik.pub.expression;

import common.parse.ParseException;
import common.test.HangProber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wellavik.pub.expression.FieldDefinition.Type;
import wellavik.pub.spec.DateField;

/**
 * The short example that the README's start command runs under {@link HangProber}: evaluates the
 * expression given as the first argument against one fixed set of values.
 */
public class Example {
    public static void main(String[] args) {
        HangProber.on();
        List<FieldDefinition> definitions = Arrays.asList(
            new FieldDefinition("name", Type.STRING), new FieldDefinition("age", Type.INT32),
            new FieldDefinition("member", Type.BOOL), new FieldDefinition("joined", Type.DATE));
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("name", "Ada");
        values.put("age", 36);
        values.put("member", true);
        values.put("joined", new DateField("joined").parseValue("2020-03-14"));
        try {
            // Needs at least one argument; with none, args[0] throws
            // ArrayIndexOutOfBoundsException before any parsing.
            Expression expression = ExpressionParser.parse(args[0], definitions);
            System.out.println("result: " + expression.evaluate(values));
            System.out.println("used fields: " + expression.getUsedFields());
        } catch (ParseException e) {
            System.err.println("parse error: " + e.getMessage());
            // A nonzero exit status lets a calling script tell a parse error from success.
            System.exit(1);
        }
    }
}
