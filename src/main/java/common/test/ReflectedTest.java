/*
 * Checks Reflected.assignableFrom against the declared generic types of this class's private
 * fields, which serve only as type samples. Each check looks up two fields by name and asks
 * whether the second field's type counts as assignable to the first's. The nested classes form
 * parallel chains, SupClazz, Clazz, SubClazz and SupParam, Param, SubParam, plus OtherParam types
 * beside Param and two-parameter classes whose subclasses swap or fix their type arguments. The
 * tests cover raw subclassing, type arguments, wildcards, arrays and nested wildcards.
 */
package common.test;

import common.Reflected;

import java.io.Serializable;
import java.lang.reflect.Type;

import junit.framework.TestCase;

public class ReflectedTest extends TestCase {
  /**
   * Never assigned; only each field's declared generic type is used, found by its name string, so
   * renaming a field breaks the lookups in the tests.
   */
  private BlankInterface blankInterface;
  private IParam<Param> paramInterface;
  private IParamImpl<Param> paramInterfaceImpl;
  private BlankClass blankClazz;
  private SubClazz<Param> subClazz;
  private Clazz<Param> normalClazz;
  private SupClazz<Param> supClazz;
  /**
   * Clazz with each of the three Param classes as its argument; the wildcard fields below bound
   * their argument above or below these classes.
   */
  private Clazz<SubParam> subParam;
  private Clazz<Param> normalParam;
  private Clazz<SupParam> supParam;
  private Clazz<? extends Param> wildcardExtendsParam;
  private Clazz<? super Param> wildcardSuperParam;
  private Clazz<? extends SupParam> wildcardExtendsSupParam;
  private Clazz<? super SubParam> wildcardSuperSubParam;
  private Clazz<? extends SubParam> wildcardExtendsSubParam;
  private Clazz<? super SupParam> wildcardSuperSupParam;

  /**
   * CrossDouble passes its arguments to DoubleClazz swapped and FixedDouble fixes the first to
   * Param, so crossDoubleValid and fixedDoubleValid are both DoubleClazz<Param, OtherParam>, like
   * normalDouble, while the invalid ones are not.
   */
  private DoubleClazz<Param, OtherParam> normalDouble;
  private CrossDouble<OtherParam, Param> crossDoubleValid;
  private CrossDouble<Param, OtherParam> crossDoubleInvalid;
  private FixedDouble<OtherParam> fixedDoubleValid;
  private FixedDouble<Param> fixedDoubleInvalid;

  /**
   * The Subclass types take no type parameter, so their array argument comes only from the Clazz
   * they extend.
   */
  private Clazz<int[]> intArray;
  private IntArraySubclass intArraySub;
  private Clazz<double[]> doubleArray;
  private DoubleArraySubclass doubleArraySub;
  private Clazz<Object[]> objectArray;
  private ObjectArraySubclass objectArraySub;

  /**
   * Every array type implements Serializable and Cloneable, and the tests expect Clazz<int[]> to
   * count as Clazz of either interface.
   */
  private Clazz<Serializable> serializableClass;
  private Clazz<Cloneable> cloneableClass;
  private SubClazz<int[]> intArraySubDirect;

  /**
   * Target of the Complex wildcards checks; each other complex field changes one level:
   * complexValid1 uses SubParam, complexValid2 OtherSubParam as DoubleClazz's second argument,
   * complexInvalid1 SupParam, complexInvalid2 extends instead of super, and complexInvalid3 and 4
   * SubParam or OtherSupParam as that second argument.
   */
  private Clazz<? extends Param<? super OtherParam<
    DoubleClazz<Param, OtherParam>>>> complexWildcard1;
  private Clazz<SubParam<? super OtherParam<
    DoubleClazz<Param, OtherParam>>>> complexValid1;
  private Clazz<Param<? super OtherParam<
    DoubleClazz<Param, OtherSubParam>>>> complexValid2;
  private Clazz<SupParam<? super OtherParam<
    DoubleClazz<Param, OtherParam>>>> complexInvalid1;
  private Clazz<SubParam<? extends OtherParam<
    DoubleClazz<Param, OtherParam>>>> complexInvalid2;
  private Clazz<Param<? super OtherParam<
    DoubleClazz<Param, SubParam>>>> complexInvalid3;
  private Clazz<Param<? super OtherParam<
    DoubleClazz<Param, OtherSupParam>>>> complexInvalid4;

  /**
   * BlankClass implements BlankInterface, and each class in the Clazz and Param chains passes its
   * own type parameter to its superclass, so Clazz<X> is also a SupClazz<X>.
   */
  private interface BlankInterface {}
  private interface IParam<I> {}
  private static class IParamImpl<F> implements IParam<F> {}
  private static class BlankClass implements BlankInterface {}
  private static class SupClazz<Sup> extends BlankClass {}
  private static class Clazz<C> extends SupClazz<C> {}
  private static class SubClazz<Sub> extends Clazz<Sub> {}
  private static class SupParam<Sup> extends BlankClass {}
  private static class Param<P> extends SupParam<P> {}
  private static class SubParam<Sub> extends Param<Sub> {}

  /**
   * OtherParam sits beside Param under SupParam, OtherSubParam extends OtherParam, and
   * OtherSupParam is not a SupParam at all.
   */
  private static class OtherSupParam<OSup> extends BlankClass {}
  private static class OtherParam<OP> extends SupParam<OP> {}
  private static class OtherSubParam<OSub> extends OtherParam<OSub> {}

  private static class DoubleClazz<A, B> {}
  private static class CrossDouble<C, D> extends DoubleClazz<D, C> {}
  private static class FixedDouble<E> extends DoubleClazz<Param, E> {}

  private class IntArraySubclass extends Clazz<int[]> {}
  private class DoubleArraySubclass extends Clazz<double[]> {}
  private class ObjectArraySubclass extends Clazz<Object[]> {}

  /**
   * Looks the field up on the runtime class of the test and returns its generic type, such as
   * Clazz<? extends Param> for wildcardExtendsParam rather than the erased Clazz.
   */
  private Type getFieldType(String name) {
    return Reflected.getDeclaredField(getClass(), name).getGenericType();
  }

  /**
   * The first name is the field assigned to, the second the field whose type is assigned, the same
   * order as Serializable.class and int[].class in testEdge.
   */
  private void checkAssignTrue(String msg, String type1, String type2) {
    assertTrue(msg, Reflected.assignableFrom(getFieldType(type1), getFieldType(type2)));
  }
  
  private void checkAssignFalse(String msg, String type1, String type2) {
    assertFalse(msg, Reflected.assignableFrom(getFieldType(type1), getFieldType(type2)));
  }

  public void testInterface() {
    checkAssignTrue("parameterized interface and impl", "paramInterface", "paramInterfaceImpl");
  }
  
  public void testEdge() {
    // A raw class as the value: plain Object must not count as a Clazz<int[]>.
    assertFalse("wildcard extends parameter",
      Reflected.assignableFrom(getFieldType("intArray"), Object.class));
    checkAssignFalse("different typed arrays", "intArray", "doubleArray");
    checkAssignTrue("int array and a subclass through parameters", "intArray", "intArraySub");
    // Mixes raw classes: int[] must count as Serializable.
    assertTrue("int array and extends", Reflected.assignableFrom(Serializable.class, int[].class));
    checkAssignTrue("int array and extends through subclass", "intArray", "intArraySubDirect");
    checkAssignTrue("Serializable and int[] through params", "serializableClass", "intArray");
    checkAssignTrue("Cloneable and int[] through params", "cloneableClass", "intArray");

    checkAssignTrue("Complex wildcards", "complexWildcard1", "complexValid1");
    checkAssignTrue("Complex wildcards", "complexWildcard1", "complexValid2");
    checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid1");
    checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid2");
    checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid3");
    checkAssignFalse("Complex wildcards", "complexWildcard1", "complexInvalid4");
  }

  public void testWildcard() {
    // For ? extends Param, Param and SubParam fit but SupParam does not; for ? super Param it is
    // the other way round.
    checkAssignTrue("wildcard extends parameter", "wildcardExtendsParam", "subParam");
    checkAssignTrue("wildcard extends parameter", "wildcardExtendsParam", "normalParam");
    checkAssignFalse("wildcard extends parameter", "wildcardExtendsParam", "supParam");

    checkAssignFalse("wildcard sup parameter", "wildcardSuperParam", "subParam");
    checkAssignTrue("wildcard sup parameter", "wildcardSuperParam", "normalParam");
    checkAssignTrue("wildcard sup parameter", "wildcardSuperParam", "supParam");

    // ? extends SupParam takes all three, and ? super SubParam also takes all three, since Param
    // and SupParam are supertypes of SubParam.
    checkAssignTrue("wildcard extends sup parameter", "wildcardExtendsSupParam", "subParam");
    checkAssignTrue("wildcard extends sup parameter", "wildcardExtendsSupParam", "normalParam");
    checkAssignTrue("wildcard extends parameter", "wildcardExtendsSupParam", "supParam");

    checkAssignTrue("wildcard sup sub parameter", "wildcardSuperSubParam", "subParam");
    checkAssignTrue("wildcard sup parameter", "wildcardSuperSubParam", "normalParam");
    checkAssignTrue("wildcard sup parameter", "wildcardSuperSubParam", "supParam");

    // ? super SupParam takes only SupParam, and ? extends SubParam only SubParam.
    checkAssignFalse("wildcard super sup parameter", "wildcardSuperSupParam", "subParam");
    checkAssignFalse("wildcard super sup parameter", "wildcardSuperSupParam", "normalParam");
    checkAssignTrue("wildcard super sup parameter", "wildcardSuperSupParam", "supParam");

    checkAssignTrue("wildcard extends sub parameter", "wildcardExtendsSubParam", "subParam");
    checkAssignFalse("wildcard extends sub parameter", "wildcardExtendsSubParam", "normalParam");
    checkAssignFalse("wildcard extends sub parameter", "wildcardExtendsSubParam", "supParam");

    // The tests expect a Clazz<Param> field to take values whose argument is ? super Param, ?
    // extends Param or ? extends SupParam.
    checkAssignTrue("param, assigning a wildcard super param", "normalParam", "wildcardSuperParam");
    checkAssignTrue("param, assigning a wildcard extends param", "normalParam", "wildcardExtendsParam");
    checkAssignTrue("param, assigning a wildcard extends param", "normalParam", "wildcardExtendsSupParam");

    // Wildcard to wildcard, the tests accept only ? extends SubParam into ? extends Param; extends
    // and super fail in either direction, and so does ? super SupParam into ? super Param.
    checkAssignFalse("Extends to Super", "wildcardExtendsParam", "wildcardSuperParam");
    checkAssignFalse("Super to Extends", "wildcardSuperParam", "wildcardExtendsParam");
    checkAssignFalse(
      "super param, assigning a super supParam (which is even more superclassed)", "wildcardSuperParam",
      "wildcardSuperSupParam");
    checkAssignTrue(
      "sub param, assigning a sub subParam (which is even more subclassed)", "wildcardExtendsParam",
      "wildcardExtendsSubParam");
    checkAssignFalse(
      "sub param, assigning a sup subParam", "wildcardExtendsParam", "wildcardSuperSubParam");
    checkAssignFalse(
      "sup param, assigning a sub supParam","wildcardSuperParam", "wildcardExtendsSupParam");
  }

  /**
   * What counts are the arguments each subclass passes to DoubleClazz: CrossDouble<Param,
   * OtherParam> is a DoubleClazz<OtherParam, Param>, and FixedDouble<Param> is a
   * DoubleClazz<Param, Param>, so neither matches normalDouble.
   */
  public void testCrossParameters() {
    checkAssignFalse("DoubleClazz field, invalid cross value", "normalDouble", "crossDoubleInvalid");
    checkAssignTrue("DoubleClazz field, valid cross value", "normalDouble", "crossDoubleValid");
    checkAssignFalse("DoubleClazz field, invalid fixed double value", "normalDouble", "fixedDoubleInvalid");
    checkAssignTrue("DoubleClazz field, valid fixed double value", "normalDouble", "fixedDoubleValid");
  }

  /**
   * A field takes its own class or any subclass but never a superclass, and the Param rows expect
   * the same of the type argument alone: Clazz<Param> takes Clazz<SubParam> but not
   * Clazz<SupParam>.
   */
  public void testBasic() {
    checkAssignTrue("Blank interface field, sub value", "blankInterface", "subClazz");
    checkAssignTrue("Blank interface field, normal value", "blankInterface", "normalClazz");
    checkAssignTrue("Blank interface field, sup value", "blankInterface", "supClazz");
    checkAssignTrue("Blank interface field, blank value", "blankInterface", "blankClazz");
    checkAssignTrue("Blank class field, sub value", "blankClazz", "subClazz");
    checkAssignTrue("Blank class field, normal value", "blankClazz", "normalClazz");
    checkAssignTrue("Blank class field, sup value", "blankClazz", "supClazz");
    checkAssignTrue("Blank class field, blank value", "blankClazz", "blankClazz");
    checkAssignTrue("Sub field, sub value", "subClazz", "subClazz");
    checkAssignFalse("Sub field, normal value", "subClazz", "normalClazz");
    checkAssignFalse("Sub field, sup value", "subClazz", "supClazz");
    checkAssignTrue("Normal field, sub value", "normalClazz", "subClazz");
    checkAssignTrue("Normal field, normal value", "normalClazz", "normalClazz");
    checkAssignFalse("Normal field, sup value", "normalClazz", "supClazz");
    checkAssignTrue("Sup field, sub value", "supClazz", "subClazz");
    checkAssignTrue("Sup field, normal value", "supClazz", "normalClazz");
    checkAssignTrue("Sup field, sup value", "supClazz", "supClazz");
    checkAssignTrue("Sub field, sub value", "subParam", "subParam");
    checkAssignFalse("Sub field, normal value", "subParam", "normalParam");
    checkAssignFalse("Sub field, sup value", "subParam", "supParam");
    checkAssignTrue("Normal field, sub value", "normalParam", "subParam");
    checkAssignTrue("Normal field, normal value", "normalParam", "normalParam");
    checkAssignFalse("Normal field, sup value", "normalParam", "supParam");
    checkAssignTrue("Sup field, sub value", "supParam", "subParam");
    checkAssignTrue("Sup field, normal value", "supParam", "normalParam");
    checkAssignTrue("Sup field, sup value", "supParam", "supParam");
  }
}
