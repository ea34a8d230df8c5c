package expressions.jarjar.com.medallia.tiny;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Funcs {
  /** A new list of func applied to each element, called once per element in iteration order. */
  public static <A, B> List<B> map(Collection<? extends A> c, Func<? super A, ? extends B> func) {
    // The result has c's size and order; null results are kept.
    List<B> list = new ArrayList<B>(c.size());
    for (A a : c) list.add(func.call(a));
    return list;
  }
}
