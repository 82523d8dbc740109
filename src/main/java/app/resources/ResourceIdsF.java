/*
 * Holds a single public static int field, a, set to 2132017154.
 */
package app.resources;

public abstract class ResourceIdsF {
  public static int a = 2132017154;
}
