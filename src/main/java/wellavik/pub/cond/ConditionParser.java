package wellavik.pub.cond;

import common.parse.ParseException;
import common.xml.XContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.xml.sax.SAXException;

import wellavik.pub.cond.ParserQueryHit.Place;
import wellavik.pub.ctx.Context;
import wellavik.pub.spec.Field;

/**
 * Parses conditions: comparisons "field op value", op one of = != &lt; &lt;= &gt; &gt;=, and
 * "field in {v1, v2, ...}", joined by and, which binds tighter, and or, and grouped by parentheses.
 * A value is a number, a bare word or a single-quoted string, which the field parses.
 */
public class ConditionParser {
    private enum Kind { WORD, NUMBER, STRING, OPERATOR, PUNCTUATION }

    private static class Token {
        final Kind kind;
        /** The text; of a string, what stands between the quotes. */
        final String text;
        final int start;
        final int end;

        Token(Kind kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        boolean is(String keyword) {
            // A quoted word never counts as a keyword or bracket, so 'and' is a value.
            return kind != Kind.STRING && text.equals(keyword);
        }
    }

    /** Thrown in a query when the tokens run out, with what would come next. */
    private static class Expected extends RuntimeException {
        final Place place;
        final Field<?> field;

        Expected(Place place, Field<?> field) {
            // No message, cause, suppression or stack trace: it only carries the hit up out of the
            // parse.
            super(null, null, false, false);
            this.place = place;
            this.field = field;
        }
    }

    private static class Comparison implements Condition {
        private final Field<?> field;
        private final String op;
        /**
         * One value, or, for in, one or more.
         */
        private final List<Object> values;

        Comparison(Field<?> field, String op, List<Object> values) {
            this.field = field;
            this.op = op;
            this.values = values;
        }

        @Override
        public boolean trueFor(Context ctx) {
            Object value = field.valueIn(ctx);
            // These three use equality, so a field with no value equals nothing and != holds for
            // it.
            switch (op) {
            case "=":   return Objects.equals(value, values.get(0));
            case "!=":  return !Objects.equals(value, values.get(0));
            case "in":  return values.contains(value);
            }
            if (value == null)
                return false;
            // The parsed value comes from the same field, so both sides are of the field's type.
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) value).compareTo(values.get(0));
            switch (op) {
            case "<":   return c < 0;
            case "<=":  return c <= 0;
            case ">":   return c > 0;
            // Only >= is left, since the tokenizer makes no other operator.
            default:    return c >= 0;
            }
        }

        @Override
        public List<Field<?>> getFields() {
            return Collections.<Field<?>>singletonList(field);
        }
    }

    private static class Junction implements Condition {
        private final boolean and;
        private final Condition left;
        private final Condition right;

        Junction(boolean and, Condition left, Condition right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean trueFor(Context ctx) {
            // Short-circuits: the right side is not evaluated once the left decides.
            return and ? left.trueFor(ctx) && right.trueFor(ctx) : left.trueFor(ctx) || right.trueFor(ctx);
        }

        @Override
        public List<Field<?>> getFields() {
            // Left fields, then right fields, with repeats kept.
            List<Field<?>> fields = new ArrayList<Field<?>>(left.getFields());
            fields.addAll(right.getFields());
            return fields;
        }
    }

    private final List<Token> tokens;
    private final XContext xContext;
    /** Set when parsing the text before a cursor: running out of tokens throws {@link Expected}. */
    private final boolean query;
    private int pos;

    private ConditionParser(List<Token> tokens, XContext xContext, boolean query) {
        this.tokens = tokens;
        this.xContext = xContext;
        this.query = query;
    }

    public static Condition parse(String text, XContext xContext) throws ParseException {
        return new ConditionParser(tokenize(text, -1), xContext, false).all();
    }

    /**
     * What may be typed at the cursor: the tokens before the token that the cursor touches (or
     * before the cursor, when it touches none) are parsed, and the hit is what comes next.
     * @throws ParseException when the text before the cursor does not parse
     */
    public static ParserQueryHit queryParser(String text, int cursor, XContext xContext) throws ParseException {
        // E.g. "age >= 3" with cursor 5 touches ">=" (4 to 6): only "age" is parsed, and the hit
        // is FIELD_OPERATOR of age, replacing the token.
        List<Token> tokens = tokenize(text, cursor);
        Token current = null;
        int before = 0;
        for (Token t : tokens) {
            // Punctuation is never replaced, so a cursor just after "(" asks for what follows it.
            if (t.kind != Kind.PUNCTUATION && t.start <= cursor && cursor <= t.end) {
                current = t;
                break;
            }
            // A token that ends after the cursor does not come before it.
            if (t.end > cursor)
                break;
            before++;
        }
        try {
            new ConditionParser(tokens.subList(0, before), xContext, true).all();
        } catch (Expected e) {
            return new ParserQueryHit(e.place, e.field, current != null);
        }
        // Not reached: tokens that run out end in a hit, and tokens left over in a ParseException.
        return null;
    }

    /**
     * The tokens of the text. With a cursor (not negative), an unterminated string runs to the end
     * and tokens that start after the cursor are left out.
     */
    private static List<Token> tokenize(String text, int cursor) {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        while (true) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i)))
                i++;
            // A token that starts exactly at the cursor is kept, e.g. "3" in "age = 3" with cursor
            // 6.
            if (i == text.length() || (cursor >= 0 && i > cursor))
                return tokens;
            int start = i;
            char c = text.charAt(i++);
            Kind kind;
            if (c == '\'') {
                // There is no escape, so a string value cannot hold a quote.
                int close = text.indexOf('\'', i);
                if (close < 0) {
                    if (cursor < 0)
                        throw new ParseException("Unterminated string at " + start);
                    // Only when querying: the string runs to the end of the text.
                    close = text.length();
                }
                String value = text.substring(i, close);
                // Past the closing quote, or at the end of an unterminated string.
                i = Math.min(close + 1, text.length());
                tokens.add(new Token(Kind.STRING, value, start, i));
                continue;
            } else if (Character.isLetter(c) || c == '_') {
                // After the first character, digits, _ and . may follow, so a.b is one word.
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'))
                    i++;
                kind = Kind.WORD;
            } else if (Character.isDigit(c) || (c == '-' && i < text.length() && Character.isDigit(text.charAt(i)))) {
                // A - counts as a sign only when a digit follows; dots are taken freely, and the
                // field checks the number.
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
                    i++;
                kind = Kind.NUMBER;
            } else if (c == '=' || c == '<' || c == '>' || (c == '!' && i < text.length() && text.charAt(i) == '=')) {
                // Only <, > and ! take a following =, so "==" is two "=" tokens.
                if (c != '=' && i < text.length() && text.charAt(i) == '=')
                    i++;
                kind = Kind.OPERATOR;
            } else if ("(){},".indexOf(c) >= 0) {
                kind = Kind.PUNCTUATION;
            } else {
                throw new ParseException("Unexpected '" + c + "' at " + start);
            }
            tokens.add(new Token(kind, text.substring(start, i), start, i));
        }
    }

    private static ParseException unexpected(Token t) {
        return new ParseException("Unexpected " + t.text + " at " + t.start);
    }

    /** The next token; at the end, what is expected is a ParseException, or in a query the hit. */
    private Token next(Place place, Field<?> field) {
        if (pos < tokens.size())
            return tokens.get(pos++);
        if (query)
            throw new Expected(place, field);
        // E.g. "age =" gives "Unexpected end, expected FIELD_VALUE of age".
        throw new ParseException("Unexpected end, expected " + place + (field != null ? " of " + field.getKey() : ""));
    }

    private static void expect(Token t, String keyword) {
        if (!t.is(keyword))
            throw unexpected(t);
    }

    /** Takes the keyword if it comes next; in a query, the end is where a boolean operator may come. */
    private boolean accept(String keyword) {
        // After a complete comparison the end is where and or or may come; this check runs before
        // any other at the end.
        if (pos == tokens.size() && query)
            throw new Expected(Place.BOOL_OPERATOR, null);
        if (pos < tokens.size() && tokens.get(pos).is(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private Condition all() {
        Condition c = or();
        // Leftover tokens, e.g. a stray ")", are an error.
        if (pos < tokens.size())
            throw unexpected(tokens.get(pos));
        return c;
    }

    private Condition or() {
        Condition c = and();
        // Junctions lean left: "a or b or c" is (a or b) or c.
        while (accept("or"))
            c = new Junction(false, c, and());
        return c;
    }

    private Condition and() {
        Condition c = primary();
        // Looping here, beneath or(), makes and bind tighter: "a or b and c" is a or (b and c).
        while (accept("and"))
            c = new Junction(true, c, primary());
        return c;
    }

    private Condition primary() {
        Token t = next(Place.FIELD_NAME, null);
        if (t.is("(")) {
            Condition c = or();
            // Inside parentheses, the end asks for ) or a boolean operator.
            expect(next(Place.BOOL_OPERATOR, null), ")");
            return c;
        }
        if (t.kind != Kind.WORD)
            throw unexpected(t);
        Field<?> field = field(t);
        Token op = next(Place.FIELD_OPERATOR, field);
        List<Object> values = new ArrayList<Object>();
        // in is a WORD token, so it is checked before the operator kind.
        if (op.is("in")) {
            expect(next(Place.FIELD_VALUE, field), "{");
            values.add(value(field));
            Token sep;
            // Values run until }, e.g. "{1, 30}"; there is at least one, since "{}" fails in
            // value().
            while ((sep = next(Place.FIELD_VALUE, field)).is(","))
                values.add(value(field));
            expect(sep, "}");
        } else if (op.kind == Kind.OPERATOR) {
            values.add(value(field));
        } else {
            throw unexpected(op);
        }
        return new Comparison(field, op.text, values);
    }

    private Field<?> field(Token t) {
        Object field;
        try {
            field = xContext.getObject(t.text, Field.class);
        } catch (SAXException e) {
            throw new ParseException("Field " + t.text + ": " + e.getMessage());
        }
        // null means no field has this name.
        if (field == null)
            throw new ParseException("Unknown field " + t.text + " at " + t.start);
        return (Field<?>) field;
    }

    private Object value(Field<?> field) {
        Token t = next(Place.FIELD_VALUE, field);
        // Words, numbers and strings all reach parseValue alike, so 30 and '30' give the same int.
        if (t.kind == Kind.OPERATOR || t.kind == Kind.PUNCTUATION)
            throw unexpected(t);
        return field.parseValue(t.text);
    }
}
