/*
 * Kotlin callable that is also a function, with flags for the external, infix, inline, operator
 * and suspend modifiers.
 */
package app.reflect;

import kotlin.Function;
import kotlin.reflect.KCallable;

public abstract interface FunctionModifiers
  extends KCallable, Function
{
  public abstract boolean isExternal();
  
  public abstract boolean isInfix();
  
  public abstract boolean isInline();
  
  public abstract boolean isOperator();
  
  @Override
  public abstract boolean isSuspend();
}
