package wellavik.pub.expression;

import java.util.List;
import java.util.Map;

/**
 * An expression over named values.
 * 
 * Returns the result of a comparison, and the used fields.
 */
public interface Expression {

    /** Evaluates the expression, and returns the result. */
    public boolean evaluate(Map<String, Object> values);
    
    /** Returns a list with the names of all used fields. */
    public List<String> getUsedFields();
    
}
