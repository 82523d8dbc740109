package app.reflect;

import app.function.Input;

/**
 * A property read through two arguments, passed to get in order.
 */
public abstract interface PropertyAccessor2
  extends Property, Input
{
  public abstract Object get(Object paramObject1, Object paramObject2);
  
  public abstract Accessor2Getter getGetter();
  
  public static abstract interface Accessor2Getter
    extends Property.Getter, Input
  {
  }
}
