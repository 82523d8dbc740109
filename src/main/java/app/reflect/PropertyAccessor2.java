/*
 * Kotlin property read with two arguments, which is also a two-argument function, with a getter
 * narrowed to match.
 */
package app.reflect;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.KProperty;

public abstract interface PropertyAccessor2
  extends KProperty, Function2
{
  public abstract Object get(Object paramObject1, Object paramObject2);
  
  public abstract Accessor2Getter getGetter();
  
  public static abstract interface Accessor2Getter
    extends KProperty.Getter, Function2
  {
  }
}
