package wellavik.pub.cond;

import static wellavik.pub.cond.ParserQueryHit.Place.BOOL_OPERATOR;
import static wellavik.pub.cond.ParserQueryHit.Place.FIELD_NAME;
import static wellavik.pub.cond.ParserQueryHit.Place.FIELD_OPERATOR;

import common.parse.ParseException;

import junit.framework.TestCase;

public class CompletionTest extends TestCase {

    /** When expecting a {@link ParserQueryHit.Place}, pass that instance as the second argument.
     * When expecting a field name (completion for a value), just pass the field name there.
     * Another optional argument may be passed, indicating if the completion in question should replace the current token;
     * without it, replacement isn't checked.
     * The cursor position is marked with <code>&lt;&gt;</code> in the input.
     * When nothing should match, pass null; a parse error then counts as no match.
     * */
    public void test(String input, Object what, boolean... toks) {
        // The -1 limit keeps a trailing empty part, so "foo = <>" still splits into two parts and
        // parts[1] exists; input without exactly one marker fails here.
        String[] parts = input.split("<>", -1);
        String namedExpr = parts[0] + parts[1];
        // The cursor is the offset where the marker stood in the joined string, e.g. "foo = <>"
        // gives text "foo = " and cursor 6.
        int cursor = parts[0].length();
        try {
            ParserQueryHit hit = ConditionParser.queryParser(namedExpr, cursor, Condition.SYNTAX_ONLY);
            // The replacement flag is checked before the null branch, so passing a flag together
            // with an expected null would dereference a null hit.
            if (toks.length != 0)
                assertEquals(toks[0], hit.shouldReplaceToken());
            if (what == null) {
                assertNull("Shouldn't match for ["+input+"], got " + hit, hit);
                return;
            }
            // Places are enum constants, so identity comparison is enough.
            if (what instanceof ParserQueryHit.Place && hit.place == what)
                return;
            if (what instanceof String && hit.place == ParserQueryHit.Place.FIELD_VALUE && hit.field.getKey().equals(what))
                return;
            fail("Wanted " + what + ", got " + hit + " for [" + input + "]");
        }
        catch (ParseException e) {
            // A parse error only counts as no match when null was expected; otherwise it
            // propagates and fails the test.
            if (what != null)
                throw e;
        }
    }

    /** Tests the completion hits of the queryParser. */
    public void test() {
        test("<>", FIELD_NAME);
        test("  <>", FIELD_NAME);
        test("(<>", FIELD_NAME);
        test("foo = <>", "foo", false);
        test("foo = 43 and bar = <>", "bar");
        test("foo = <> and bar = 43", "foo", false);
        // The cursor right before "and" sits on the boolean operator token, while just after "42"
        // it still completes the value of foo.
        test("bink = 1 and foo = 42 <>and bar = 43", BOOL_OPERATOR, true);
        test("bink = 1 and foo = 42<> and bar = 43", "foo");
        test("bink = 1 and foo = 4<>2 and bar = 43", "foo", true);
        test("bink = 1 and foo = <>42 and bar = 43", "foo", true);
        test("bink = 1 and foo =<> 42 and bar = 43", FIELD_OPERATOR, true);
        test("bink = 1 and foo <>= 42 and bar = 43", FIELD_OPERATOR, true);
        test("bink = 1 and foo<> = 42 and bar = 43", FIELD_NAME);
        test("bink = 1 and <>foo = 42 and bar = 43", FIELD_NAME, true);
        test("bink = 1 and<> foo = 42 and bar = 43", BOOL_OPERATOR, true);
        test("foo <>", FIELD_OPERATOR);
        test("(foo = 1 and <>", FIELD_NAME);
        // Inputs that cannot parse before the cursor are expected to yield no hit, or a parse
        // error.
        test("error and <>", null);
        test("foo = @ or bar<>", null);
        // An unterminated quote keeps completing the value of foo, even when later text looks like
        // another clause.
        test("foo = 'bla<>", "foo");
        test("foo = 'bla'<>", "foo");
        test("foo = 'bla' and <>", FIELD_NAME);
        test("foo = 'bla and bonk = <>", "foo");
        test("foo = 'bla and bonk = '<>", "foo");
        test("foo in {'Bonk', <>}", "foo", false);
        test("foo = '<>", "foo", true);
    }
}
