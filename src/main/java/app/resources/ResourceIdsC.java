/*
 * Holds six public static int fields set from literals that rise from 2131755008 to 2131755037.
 */
package app.resources;

public abstract class ResourceIdsC {
  public static int a = 2131755008;

  public static int b = 2131755011;

  public static int c = 2131755012;

  public static int d = 2131755035;

  public static int e = 2131755036;

  public static int f = 2131755037;
}
