package expressions.jarjar.com.medallia.tiny.string;

import java.util.LinkedHashMap;
import java.util.Map;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.StringRenderer;

/** Renders a StringTemplate 4 template, with $ as both delimiters, from attributes given one by one. */
public class StringTemplateBuilder {
  /**
   * Keeps insertion order. A repeated name replaces the earlier value, so each name is added once.
   */
  private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

  public static StringTemplateBuilder t() {
    return new StringTemplateBuilder();
  }

  public StringTemplateBuilder attr(String name, Object value) {
    attributes.put(name, value);
    return this;
  }

  /** The template rendered with the attributes; strings take formats such as format="xml-encode". */
  public String go(String template) {
    // A new group on every call; a reference looks like $name$.
    STGroup group = new STGroup('$', '$');
    // This renderer is what makes options such as format="xml-encode" work on strings.
    group.registerRenderer(String.class, new StringRenderer());
    ST st = new ST(group, template);
    for (Map.Entry<String, Object> me : attributes.entrySet()) {
      st.add(me.getKey(), me.getValue());
    }
    return st.render();
  }
}
