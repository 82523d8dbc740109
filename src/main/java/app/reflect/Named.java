/*
 * Declaration and element type that exposes its name as a string.
 */
package app.reflect;

public abstract interface Named
  extends Declaration, Element
{
  public abstract String getName();
}
