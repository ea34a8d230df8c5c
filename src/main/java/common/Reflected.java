package common;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reflection over generic types. */
public class Reflected {
  /** The field declared by c or one of its superclasses. */
  public static Field getDeclaredField(Class<?> c, String name) {
    // Walks superclasses up to Object; interfaces are not searched. The nearest declaration wins,
    // so a subclass field hides a superclass one of the same name.
    for(Class<?> k = c; k != null; k = k.getSuperclass()) {
      try {
        return k.getDeclaredField(name);
      } catch(NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new IllegalArgumentException("No field " + name + " in " + c);
  }

  /**
   * Whether a value of type from may be assigned to type to, in the order of
   * Class.isAssignableFrom. Type arguments compare covariantly, wildcards by their bounds.
   */
  public static boolean assignableFrom(Type to, Type from) {
    if(to instanceof WildcardType) {
      WildcardType w = (WildcardType) to;
      if(from instanceof WildcardType) {
        WildcardType f = (WildcardType) from;
        // Wildcards of opposite kinds never match; bounds of the same kind compare alike.
        if(isSuper(w) != isSuper(f)) return false;
        // Only the first bound is read; a Java wildcard has at most one bound of each kind.
        return isSuper(w) ? assignableFrom(w.getLowerBounds()[0], f.getLowerBounds()[0]) : assignableFrom(w.getUpperBounds()[0], f.getUpperBounds()[0]);
      }
      // "? super L" takes from when L is assignable to from. "? extends U" takes from when from is
      // assignable to U.
      return isSuper(w) ? assignableFrom(from, w.getLowerBounds()[0]) : assignableFrom(w.getUpperBounds()[0], from);
    }
    if(from instanceof WildcardType) {
      // A plain type takes a wildcard whose range could hold it.
      WildcardType f = (WildcardType) from;
      // Mirrors the rule above, with to in the place of from.
      return isSuper(f) ? assignableFrom(to, f.getLowerBounds()[0]) : assignableFrom(f.getUpperBounds()[0], to);
    }
    Class<?> toClass = rawClass(to);
    // Raw classes are checked first. A type variable stands for its first bound.
    if(!toClass.isAssignableFrom(rawClass(from))) return false;
    if(!(to instanceof ParameterizedType)) return true;
    Type[] toArgs = ((ParameterizedType) to).getActualTypeArguments();
    // from's arguments as seen through toClass. For example, ArrayList<Integer> against
    // List<Number> compares Integer with Number, which passes because arguments compare
    // covariantly.
    Type[] fromArgs = typeArguments(toClass, from);
    for(int i = 0; i < toArgs.length; i++) {
      if(!assignableFrom(toArgs[i], fromArgs[i])) return false;
    }
    return true;
  }

  private static boolean isSuper(WildcardType w) {
    // Only "? super" has a lower bound; a bare "?" counts as "? extends Object".
    return w.getLowerBounds().length > 0;
  }

  private static Class<?> rawClass(Type t) {
    if(t instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) t).getRawType();
    if(t instanceof TypeVariable) return rawClass(((TypeVariable<?>) t).getBounds()[0]);
    // Any other kind of Type must be a Class, or the cast throws ClassCastException.
    return (Class<?>) t;
  }

  /**
   * The type arguments of target as type sees them, resolved through its superclasses and
   * interfaces; type must be a subtype of target.
   */
  private static Type[] typeArguments(Class<?> target, Type type) {
    Class<?> raw = rawClass(type);
    // A raw type supplies its own type variables as arguments.
    Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : raw.getTypeParameters();
    if(raw == target) return args;
    List<Type> supers = new ArrayList<Type>(Arrays.asList(raw.getGenericInterfaces()));
    supers.add(raw.getGenericSuperclass());
    for(Type sup : supers) {
      if(sup != null && target.isAssignableFrom(rawClass(sup))) {
        // Cloned so the substitution below does not write into the array the recursive call
        // returned.
        Type[] supArgs = typeArguments(target, sup).clone();
        // The supertype's arguments that are type variables of raw take raw's arguments.
        List<TypeVariable<?>> vars = Arrays.<TypeVariable<?>>asList(raw.getTypeParameters());
        for(int i = 0; i < supArgs.length; i++) {
          int k = vars.indexOf(supArgs[i]);
          // For ArrayList<Integer> with target List: the interface List<E> gives [E], and E is
          // ArrayList's parameter 0, so it becomes Integer.
          if(k >= 0) supArgs[i] = args[k];
        }
        return supArgs;
      }
    }
    // Reached only when type is not a subtype of target.
    return target.getTypeParameters();
  }
}
