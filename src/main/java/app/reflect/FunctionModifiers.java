package app.reflect;

import app.lambda.Lambda;

/**
 * Modifier flags of a callable; isSuspend redeclares an inherited declaration.
 */
public abstract interface FunctionModifiers
  extends Callable, Lambda
{
  public abstract boolean isExternal();
  
  public abstract boolean isInfix();
  
  public abstract boolean isInline();
  
  public abstract boolean isOperator();
  
  @Override
  public abstract boolean isSuspend();
}
