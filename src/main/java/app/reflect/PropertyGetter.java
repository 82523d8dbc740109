package app.reflect;

import app.function.Producer;

/**
 * A property whose get takes no arguments; also a Producer.
 */
public abstract interface PropertyGetter
  extends Property, Producer
{
  public abstract Object get();
}
