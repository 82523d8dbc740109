/*
 * Kotlin property read with one argument, which is also a one-argument function; its delegate is
 * fetched with the same argument, and its getter type is narrowed to match.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

public abstract interface PropertyAccessor1
  extends KProperty, Function1
{
  public abstract Object get(Object paramObject);
  
  public abstract Object getDelegate(Object paramObject);
  
  public abstract Accessor1Getter getGetter();
  
  public static abstract interface Accessor1Getter
    extends KProperty.Getter, Function1
  {
  }
}
