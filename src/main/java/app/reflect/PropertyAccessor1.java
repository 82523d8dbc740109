package app.reflect;

import app.function.Writer;

/**
 * A property read through one argument, passed to get or getDelegate.
 */
public abstract interface PropertyAccessor1
  extends Property, Writer
{
  public abstract Object get(Object paramObject);
  
  public abstract Object getDelegate(Object paramObject);
  
  public abstract Accessor1Getter getGetter();
  
  public static abstract interface Accessor1Getter
    extends Property.Getter, Writer
  {
  }
}
