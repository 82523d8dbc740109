package app.reflect;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

/**
 * A property whose get takes no arguments; also a Function0.
 */
public abstract interface PropertyGetter
  extends KProperty, Function0
{
  public abstract Object get();
}
